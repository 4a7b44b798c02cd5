/*
 * Renders one chat message row inside a lazy list, taking the message from the held items list by
 * index. Host messages get a teal-tinted background, a prefixed name in a lighter teal and a small
 * station label, while other messages get a faint white background. A long press writes the item
 * into the shared menuFor state only while canMod is true, so whatever observes menuFor can open a
 * menu for that message. A plain tap does nothing.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.StationChatItem
import nl.evsator.app.i18n.L

private class StationChatItemContent(
    private val items: List<StationChatItem>,
    private val canMod: MutableState<Boolean>,
    private val menuFor: MutableState<StationChatItem?>,
) {
    @Composable
    fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items' size, or this lookup throws.
        val item = items[index]
        // Long press opens the moderation menu for this message
        val onLongClick: () -> Unit = remember(item) {
            {
                // canMod is read when the press happens rather than at composition, so a change in
                // moderation rights applies without recomposing the row.
                if (canMod.value) menuFor.value = item
            }
        }
        // combinedClickable needs an onClick, so an empty remembered lambda is passed and stays
        // the same instance across recompositions.
        val onClick: () -> Unit = remember { {} }
        scope.run {
            // The background and click handling come before the padding, so both the tinted
            // rounded shape and the touch area include the 10 by 6 dp inset.
            Column(
                modifier =
                    Modifier.fillMaxWidth().background(
                        if (item.host) StColors.Teal.copy(0.16f) else Color.White.copy(0.05f),
                        RoundedCornerShape(10.dp),
                    ).combinedClickable(onLongClick = onLongClick, onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The badge follows the name after a space: name "Ann" with badge "mod" shows
                    // "Ann mod", and a null badge adds nothing.
                    Text(
                        text = (if (item.host) "\uD83D\uDCFB " else "") + item.name + (item.badge?.let { " $it" } ?: ""),
                        color = if (item.host) StColors.TealLight else Color.White,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                    if (item.host) {
                        Text(
                            "  ${L.t("station")}",
                            color = StColors.Muted,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
                // The message body sits below the name row with no styling that depends on host.
                Text(item.text, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}
