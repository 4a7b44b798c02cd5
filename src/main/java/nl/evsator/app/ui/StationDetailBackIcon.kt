/*
 * Draws the auto-mirrored back arrow, which flips in right-to-left layouts, with its accessibility
 * description taken from L.t.
 */
package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

@Composable
internal fun StationDetailBackIcon() {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = L.t("Terug"))
}
