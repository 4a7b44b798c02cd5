/*
 * Renders the moderation view of one guestbook message: the author name with a status pill, the
 * message text, a shortened timestamp, any existing reply, and a row of action buttons. Nothing is
 * changed here. Each choice is passed back through onAct as the message id plus an action string,
 * or through onReply as the whole message. Because armed holds a single id, cards that share it
 * can have only one delete button waiting for confirmation at a time.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ManageGbMessage
import nl.evsator.app.i18n.L

/**
 * The armed value is the id of the message whose delete button awaits a second tap, or null; this
 * function sets it but never clears it.
 */
@Composable internal fun MessageContent(m: ManageGbMessage, onAct: (Int, String) -> Unit,
                                        onReply: (ManageGbMessage) -> Unit, armed: MutableState<Int?>) {
    Column(modifier = Modifier.padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(m.name, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // Only the first matching branch shows, so a hidden message gets just the hidden pill
            // even when reported, and any status other than "hidden" or "visible" counts as
            // pending.
            when {
                m.status == "hidden" -> Pill(L.t("verborgen"))
                m.status != "visible" -> Pill(L.t("wacht op goedkeuring"), StColors.gold,
                    StColors.gold.copy(alpha = 0.15f))
                m.reports > 0 -> Pill(L.t("{0}× gemeld", m.reports), StColors.down,
                    StColors.down.copy(alpha = 0.12f))
            }
        }
        Text(m.message, style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(vertical = 6.dp))
        // A 19-character timestamp is cut to its first 16 characters; shorter or null values show
        // nothing rather than a partial cut.
        m.createdAt?.takeIf { it.length >= 16 }?.let {
            Text(it.substring(0, 16), style = MaterialTheme.typography.labelSmall, color = StColors.muted)
        }
        // A null or blank reply leaves out the reply box entirely.
        m.reply?.takeIf { it.isNotBlank() }?.let { reply ->
            Surface(modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                shape = RoundedCornerShape(8.dp), color = StColors.teal.copy(alpha = 0.12f)) {
                Column(modifier = Modifier.padding(8.dp)) {
                    Text(L.t("Jouw reactie"), fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelSmall)
                    Text(reply, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Approve appears for every message that is not visible, and also for a visible one
            // with reports, such as status "visible" with reports 2.
            if (m.status != "visible" || m.reports > 0) {
                Button(onClick = { onAct(m.id, "approve") },
                    colors = ButtonDefaults.buttonColors(containerColor = StColors.teal,
                        contentColor = StColors.onAccent)) { Text(L.t("Goedkeuren")) }
            }
            // Hide is offered only for visible messages, so hidden and pending ones show no hide
            // button.
            if (m.status == "visible") {
                OutlinedButton(onClick = { onAct(m.id, "hide") }) {
                    Text(L.t("Verbergen"))
                }
            }
            OutlinedButton(onClick = { onReply(m) }) { Text(L.t("Reageren")) }
            // Deleting takes two taps: the first arms the button, the second confirms.
            val active = armed.value == m.id
            OutlinedButton(
                onClick = { if (active) onAct(m.id, "delete") else armed.value = m.id },
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = if (active) StColors.down else StColors.muted)
            ) { Text(if (active) L.t("Zeker?") else L.t("Verwijderen")) }
        }
    }
}
