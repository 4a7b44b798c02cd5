/*
 * Lays out an 18 dp Language icon, a 6 dp gap and the website label, in that order, inside one
 * RowScope.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Language
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.i18n.L

internal object `StationDetailWebsiteButtonContent` {
    @Composable
    operator fun RowScope.invoke() {
        // contentDescription is null because the label next to it already names the action for
        // accessibility services.
        Icon(
            Icons.Filled.Language,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        // Keeps the icon from touching the text.
        Spacer(Modifier.width(6.dp))
        Text(L.t("Website"))
    }

}
