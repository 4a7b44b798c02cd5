/*
 * Renders one guestbook entry of a lazy list as a rounded, full-width card whose colour shows its
 * moderation state. The callback and the reply and armed states are passed straight down to
 * GuestbookCardContent, so every card built by one instance shares the same two MutableState
 * objects.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import nl.evsator.app.data.ManageGbMessage

// Class version of the list item body in ManageScreen.kt's GuestbookPane.
// Hidden or reported messages get a gold-tinted card.
internal class GuestbookItemContent(
    private val items: List<Any?>,
    private val onAct: (String, Int) -> Unit,
    private val replyTo: MutableState<Int?>,
    private val armed: MutableState<Int?>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The cast throws if the entry at index is not a ManageGbMessage, so the list must hold
        // only those.
        val bericht = items[index] as ManageGbMessage
        // The plain colour is used only when status is exactly "visible" and reports is zero or
        // below; a visible message with 1 report still gets the tint.
        val bgColor =
            if (bericht.status == "visible" && bericht.reports <= 0) {
                StColors.surface 
            } else {
                StColors.gold .copy(alpha = 0.1f)
            }
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = bgColor,
        ) {
            GuestbookCardContent(bericht, onAct, replyTo, armed)
        }
    }
}
