/*
 * Renders one message card: the name with a pill when the message is pending, the message text, an
 * optional time label and action buttons. Both actions call act with a "do" pair and the message
 * id as "msg_id", and each button is disabled while busy is true. Deletion needs two taps: the
 * shared armed state holds the id of at most one card awaiting confirmation, so arming another
 * card disarms this one.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.MsgbarItem
import nl.evsator.app.data.MsgbarOwner
import nl.evsator.app.i18n.L

// Eén bericht.
@Composable
internal fun MsgbarItemContent(
    it: MsgbarItem, pending: Boolean, scope: CoroutineScope,
    data: MutableState<MsgbarOwner?>, vm: MainViewModel, streamId: Int,
    busy: MutableState<Boolean>, error: MutableState<String?>,
    armed: MutableState<Int?>
) {
    Column(Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight of 1f gives the name all leftover width, which pushes the pill to the
            // right end of the row.
            Text(it.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // bericht wacht op goedkeuring
            if (pending) {
                val gold = StColors.gold
                Pill(L.t("wacht op goedkeuring"), gold, gold.copy(alpha = 0.15f))
            }
        }
        Text(it.message, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(vertical = 6.dp))
        // A blank time text adds no label, so no empty line is drawn.
        if (it.whenText.isNotBlank()) Text(it.whenText, color = StColors.muted, style = MaterialTheme.typography.labelSmall)
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (pending) {
                // The lambda is rebuilt whenever one of these keys changes, so it never sends the
                // id of a previous item or stream.
                val placeInSeen = remember(scope, data, vm, streamId, it) {
                    { act(scope, busy, vm, streamId, data, error, "do" to "place_in_seen", "msg_id" to it.id.toString()) }
                }
                Button(
                    onClick = placeInSeen, enabled = !busy.value,
                    colors = ButtonDefaults.buttonColors(containerColor = StColors.teal, contentColor = StColors.onAccent)
                ) { MsgbarManageButtonLambda(this) }
            }
            // Example: if armed holds 7 and this item's id is 7, the button turns red and shows
            // the confirm text.
            val isArmed = armed.value == it.id
            // tik -> bevestigen (rood), tweede tik verwijdert
            val toggleDelete = remember(isArmed, scope, data, vm, streamId, it) {
                {
                    if (isArmed) {
                        // Armed is cleared before the request is sent, so no card stays in the
                        // confirm state once delete has been sent.
                        armed.value = null
                        act(scope, busy, vm, streamId, data, error, "do" to "delete", "msg_id" to it.id.toString())
                    } else armed.value = it.id
                }
            }
            OutlinedButton(
                onClick = toggleDelete, enabled = !busy.value,
                colors = ButtonDefaults.outlinedButtonColors(contentColor = if (isArmed) StColors.down else StColors.muted)
            ) { Text(if (isArmed) L.t("Zeker?") else "🗑") }
        }
    }
}
