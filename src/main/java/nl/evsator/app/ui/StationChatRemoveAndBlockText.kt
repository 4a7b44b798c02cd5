/*
 * Renders, inside a RowScope, the label for removing a chat item and blocking it for 24 hours,
 * coloured StColors.down.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

internal object `StationChatRemoveAndBlockText` {
    @Composable
    operator fun RowScope.invoke() {
        Text(L.t("Weghalen + 24 uur blokkeren"), color = StColors.down)
    }

}
