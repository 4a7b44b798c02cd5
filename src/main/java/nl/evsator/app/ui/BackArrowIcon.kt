/*
 * Renders the Material back-arrow icon, callable as BackArrowIcon() through the invoke operator.
 */
package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

object BackArrowIcon {
    @Composable
    operator fun invoke() {
        // AutoMirrored flips the arrow in right-to-left layouts.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("Terug"))
    }
}
