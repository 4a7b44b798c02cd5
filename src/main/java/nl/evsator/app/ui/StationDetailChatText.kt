/*
 * Renders the chat label, an emoji escape followed by Dutch text, through L.t as a single Text
 * inside a RowScope.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

internal object `StationDetailChatText` {
    @Composable
    operator fun RowScope.invoke() {
        Text(L.t("\uD83D\uDCAC Chat met andere luisteraars"))
    }

}
