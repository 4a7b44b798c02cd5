/*
 * Lays out a label in a row: a dice icon, an 8 dp gap, then bold text.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.i18n.L

object SurpriseButtonLabel {
    @Composable
    operator fun RowScope.invoke() {
        // Null description, so screen readers rely on the text beside it.
        Icon(Icons.Filled.Casino, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(L.t("Verras me: willekeurig live station"), fontWeight = FontWeight.Bold)
    }
}
