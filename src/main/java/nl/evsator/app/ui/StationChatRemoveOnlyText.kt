/*
 * Renders the remove-only label from L.t inside a RowScope, in default colour, unlike the
 * remove-and-block label.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

internal object `StationChatRemoveOnlyText` {
    @Composable
    operator fun RowScope.invoke() {
        Text(L.t("Alleen weghalen"))
    }

}
