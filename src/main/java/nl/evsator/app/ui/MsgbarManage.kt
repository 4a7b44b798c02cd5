/*
 * Renders a management screen for one stream's message bar. It fetches the owner view from the API
 * and shows a spinner or a retry prompt until data arrives, then lists a header and one row per
 * message. Loading and actions share the busy and error flags, and each successful response from
 * either one replaces the whole data snapshot. A confirmation dialog guards the clear-all action,
 * and a reusable titled switch row is also defined here.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.MsgbarOwner
import nl.evsator.app.i18n.L

@Composable
fun MsgbarManagePane(vm: MainViewModel, streamId: Int) {
    val scope = rememberCoroutineScope()
    // Keyed by streamId, so switching streams drops the old snapshot and brings back the loading
    // state; the other flags below are unkeyed and survive a stream change.
    val data = remember(streamId) { mutableStateOf<MsgbarOwner?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Int?>(null) }
    val confirmClear = remember { mutableStateOf(false) }

    // Sets busy before launching so progress shows at once; on failure the previous data is kept
    // and only the error changes, falling back to a generic translated message when the response
    // carries none.
    fun load() {
        busy.value = true
        scope.launch {
            val d = vm.api.msgbarOwner(streamId)
            if (d.ok) { data.value = d; error.value = null } else error.value = d.error ?: L.t("Niet gelukt.")
            busy.value = false
        }
    }
    // Pairs become the request map, e.g. act("do" to "clear") sends {do=clear}; for duplicate keys
    // mapOf keeps the last value.
    fun act(vararg p: Pair<String, String>) {
        busy.value = true
        scope.launch {
            val d = vm.api.msgbarOwnerDo(streamId, mapOf(*p))
            if (d.ok) { data.value = d; error.value = null } else error.value = d.error ?: L.t("Niet gelukt.")
            busy.value = false
        }
    }

    // Runs on first composition and again whenever streamId changes.
    LaunchedEffect(streamId) { load() }

    val d = data.value
    // Data stays null until the first successful response, so a failed first load lands on the
    // retry button rather than the list.
    if (d == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            if (busy.value) CircularProgressIndicator()
            else Column(horizontalAlignment = Alignment.CenterHorizontally) {
                error.value?.let { Text(it, color = StColors.down) }
                TextButton(onClick = { load() }) { Text(L.t("↻ Opnieuw")) }
            }
        }
        // Returning here skips both the list and the clear dialog.
        return
    }
    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        item {
            MsgbarManageHeader(d, scope, data, vm, streamId, error, busy, confirmClear)
        }
        if (d.items.isEmpty()) {
            item { StEmpty(L.t("Geen berichten. Voeg een tekst, afbeelding, clip of audio toe."), Icons.Filled.Inbox) }
        }
        // Keys must be unique within the list, so message ids must not repeat; the "mb" prefix
        // plus id keeps each row's identity when items shift.
        items(d.items.size, key = { "mb${d.items[it].id}" }) { i ->
            MsgbarItemRow(d.items, i, scope, data, vm, streamId, busy, error, selected)
        }
    }

    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            confirmButton = {
                TextButton(onClick = { confirmClear.value = false; act("do" to "clear") }) { Text(L.t("Ja, alles wissen")) }
            },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text(L.t("Annuleren")) } },
            title = { Text(L.t("Alle berichten wissen?")) },
            text = { Text(L.t("Alle berichten in de balk worden verwijderd.")) }
        )
    }

}



@Composable
internal fun SwitchRow(title: String, subtitle: String, checked: Boolean, enabled: Boolean,
              onCheckedChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 gives the texts all remaining width, pushing the switch to the row's end.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Switch(checked = checked, onCheckedChange = onCheckedChange, enabled = enabled)
    }
}
