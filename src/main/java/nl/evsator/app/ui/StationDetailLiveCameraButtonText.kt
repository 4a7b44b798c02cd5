/*
 * Renders the live-camera label, an emoji escape and text with an em dash, through L.t in bold so
 * it stands out.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import nl.evsator.app.i18n.L

internal object `StationDetailLiveCameraButtonText` {
    @Composable
    operator fun RowScope.invoke() {
        Text(L.t("\uD83D\uDCF9  Live met camera \u2014 kijk mee"), fontWeight = FontWeight.Bold)
    }

}
