/*
 * Renders the body of a per-station chat sheet in Compose: a header, a list of messages, an
 * optional name field, a message input and a send button. Every piece of data lives in state
 * holders passed in by the caller, so this code only reads and writes them, and Compose redraws
 * whenever they change. Sending saves the name to SharedPreferences, then launches sendStationChat
 * on the given scope, passing it the same holders. sendingState blocks a second send until the
 * launched work ends, and when onState is false only the header and a notice are shown.
 */
package nl.evsator.app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.StationChatItem
import nl.evsator.app.i18n.L

/**
 * Holds the caller's state holders so that invoke can be called like a composable function. The
 * caller owns the holders and may also change them outside this class.
 */
class StationChatSheetContent(
  private val stationName: String,
  private val listState: LazyListState,
  private val badge: String,
  private val onState: MutableState<Boolean>,
  private val messages: SnapshotStateList<StationChatItem>,
  private val canModState: MutableState<Boolean>,
  private val menuForState: MutableState<StationChatItem?>,
  private val errorState: MutableState<String?>,
  private val nameState: MutableState<String>,private val prefs: SharedPreferences,private val scope: CoroutineScope,private val vm: MainViewModel?,private val stationId: Int,private val context: Context,
  private val textState: MutableState<String>,
  private val sendingState: MutableState<Boolean>,
  private val lastState: MutableState<Long>,
  ) {
    @Composable
    operator fun invoke(sheetScope: ColumnScope) {
      // The sheet takes up to 85% of the available height, and imePadding lifts it above the
      // on-screen keyboard so the input row stays visible.
      Column(
        Modifier.fillMaxWidth().fillMaxHeight(0.85f)
          .imePadding()
          .padding(horizontal = 16.dp)
      ) {
        Text(L.t("💬 Chat · {0}", stationName), fontWeight = FontWeight.Bold,
          style = MaterialTheme.typography.titleMedium)
        Text(L.t("Wees aardig voor elkaar. Links worden niet getoond."),
          style = MaterialTheme.typography.labelSmall, color = StColors.muted)
        Spacer(Modifier.padding(4.dp))
        // Column is inline, so this return leaves invoke itself, and none of the list, the inputs
        // or the send button are drawn.
        if (!onState.value) {
          Text(L.t("De chat staat bij dit station uit."),
            color = StColors.muted, modifier = Modifier.padding(vertical = 24.dp))
          return
        }
        LazyColumn(state = listState, modifier = Modifier.weight(1f).fillMaxWidth(),
          verticalArrangement = Arrangement.spacedBy(6.dp)) {
          if (messages.isEmpty()) item {}
          // Items are keyed by message id, which ties each row to its message when new messages
          // are inserted. Ids must be unique within the list, since LazyColumn rejects duplicate
          // keys.
          items(messages.size, key = { i -> messages[i].id }) { i ->
            val m = messages[i]
            Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
              Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(m.name, style = MaterialTheme.typography.labelSmall,
                  fontWeight = FontWeight.Bold)
                // Messages marked as host get a small MOD tag next to the name.
                if (m.host) Surface(shape = RoundedCornerShape(4.dp),
                  color = StColors.accent) {
                  Text(L.t("MOD"),
                    Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                    fontSize = androidx.compose.ui.unit.TextUnit(9f, androidx.compose.ui.unit.TextUnitType.Sp),
                    fontWeight = FontWeight.Bold, color = StColors.bg)
                }
                m.badge?.let { b ->
                  Text(b, fontSize = androidx.compose.ui.unit.TextUnit(14f, androidx.compose.ui.unit.TextUnitType.Sp))
                }
                if (m.prom) Text(L.t("Sponsored"), style = MaterialTheme.typography.labelSmall,
                  color = StColors.muted)
              }
              // Promoted messages get the second card colour and an accent border, along with the
              // Sponsored label in the row above.
              val bg = if (m.prom) StColors.card2 else StColors.card
              Surface(shape = RoundedCornerShape(10.dp), color = bg,
                border = if (m.prom) BorderStroke(1.dp, StColors.accent) else null) {
                Text(m.text, Modifier.padding(horizontal = 10.dp, vertical = 6.dp))
              }
              // Moderators get a menu button on other people's messages. Tapping it only stores
              // the message in menuForState, and this composable never reads that value back.
              if (canModState.value && !m.own) {
                TextButton(onClick = { menuForState.value = m }) {
                  Text(L.t("…"), style = MaterialTheme.typography.labelSmall)
                }
              }
            }
          }
        }
        errorState.value?.let { err ->
          Text(err, color = StColors.down, style = MaterialTheme.typography.bodySmall)
        }
        // Only non-moderators see the name field. Input is cut to 30 characters, so pasting 40
        // characters keeps the first 30.
        if (!canModState.value) OutlinedTextField(nameState.value,
          { nameState.value = it.take(30) }, Modifier.fillMaxWidth().padding(top = 6.dp),
          label = { Text(L.t("Naam")) }, singleLine = true)
        Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
          // Message text is cut to 220 characters, and the field shows at most 3 lines.
          OutlinedTextField(textState.value, { textState.value = it.take(220) },
            Modifier.weight(1f), placeholder = { Text(L.t("Bericht")) }, maxLines = 3)
          Spacer(Modifier.width(6.dp))
          // For example, a moderator with a blank name can still send, while a non-moderator needs
          // a non-blank name. Text made only of spaces keeps the button disabled.
          val canSend = !sendingState.value && textState.value.isNotBlank() &&
            (canModState.value || nameState.value.isNotBlank())
          // sendingState is set before the launch, so the button disables on the same click. The
          // name is stored trimmed under "chat_name", and apply() writes it in the background.
          IconButton(onClick = {
            sendingState.value = true; errorState.value = null
            prefs.edit().putString("chat_name", nameState.value.trim()).apply()
            scope.launch {
              try {
                // When vm is null nothing is sent, but the finally block still resets
                // sendingState. A failure shows its message, or "Netwerkfout." if the message is
                // null.
                if (vm != null) sendStationChat(vm, stationId, badge, context, listState, messages, nameState,
                  textState, lastState, errorState, sendingState)
              } catch (e: Exception) { errorState.value = e.message ?: L.t("Netwerkfout.") }
              finally { sendingState.value = false }
            }
          }, enabled = canSend) { Icon(Icons.Default.Send, "Versturen") }
        }
        // The badge hint appears only when a non-blank badge was passed in.
        if (badge.isNotBlank()) Text(
          L.t("Jouw badge {0} staat naast je naam.", badge),
          style = MaterialTheme.typography.labelSmall, color = StColors.muted,
          modifier = Modifier.padding(bottom = 8.dp))
      }
    }
  }
