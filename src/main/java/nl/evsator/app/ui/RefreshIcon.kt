/*
 * Renders the Material refresh icon, callable as RefreshIcon() through the invoke operator.
 */
package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

object RefreshIcon {
    @Composable
    operator fun invoke() {
        // The L.t result becomes the icon's accessibility description.
        Icon(Icons.Filled.Refresh, L.t("Vernieuwen"))
    }
}
