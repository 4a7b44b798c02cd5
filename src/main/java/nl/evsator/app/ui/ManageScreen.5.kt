package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ManageShow
import nl.evsator.app.i18n.L

/**
 * Dialog for adding or editing a show: caps title 100 / host 100 / description 255, validates
 * times as HH:MM 24h, lets an end before start run past midnight and offers day presets.
 * `edit == null` ⇒ add mode.
 */
@Composable
private fun ShowDialog(edit: ManageShow?, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    // Edit mode starts with the show's one weekday; add mode starts empty, which keeps the save
    // button disabled until a day is picked.
    var days by remember { mutableStateOf(edit?.let { setOf(it.weekday) } ?: setOf<Int>()) }
    var start by remember { mutableStateOf(edit?.start ?: "") }
    var end by remember { mutableStateOf(edit?.end ?: "") }
    var title by remember { mutableStateOf(edit?.title ?: "") }
    var host by remember { mutableStateOf(edit?.host ?: "") }
    var desc by remember { mutableStateOf(edit?.description ?: "") }

    // Regex anchors make the whole value exactly DD:DD, so toInt cannot throw; the range checks
    // then accept "00:00" to "23:59" and reject "24:00", "12:60" and "9:30".
    fun isTime(v: String) = Regex("""^\d{2}:\d{2}$""").containsMatchIn(v) &&
        v.split(":")[0].toInt() < 24 && v.split(":")[1].toInt() < 60

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = days.isNotEmpty() && start.isNotBlank() && isTime(start) &&
                    end.isNotBlank() && isTime(end) && title.isNotBlank(),
                onClick = {
                    val t = title.trim()
                    val h = host.trim()
                    val d = desc.trim()
                    // Bij toevoegen meerdere dagen → split per weekday (comma-list in opslag)
                    val ds = if (edit != null) setOf(days.first())
                        else days
                    onSave(buildMap {
                        // Days are sent sorted as a comma list, so picking Fri, Mon, Wed gives
                        // "0,2,4"; edit mode always sends a single day.
                        put("day", ds.sorted().joinToString(","))
                        put("startTime", start); put("endTime", end)
                        put("title", t); put("host", h); put("description", d)
                        // Only edit mode sends an id, so the receiver can tell an update from an
                        // insert by its presence.
                        if (edit != null) put("id", edit.id.toString())
                    })
                }) { Text(if (edit == null) L.t("Toevoegen") else L.t("Opslaan")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L.t("Annuleren")) } },
        title = { Text(if (edit == null) L.t("Programma toevoegen") else L.t("Programma wijzigen")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(if (edit == null) L.t("Dagen (meerdere mogelijk)") else L.t("Dag"), color = StColors.muted, style = MaterialTheme.typography.labelMedium)
                // Preset-chips bovenaan — selecteren de set in één tik
                if (edit == null) {
                    Row(modifier = Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        // A preset shows as selected only when the set matches it exactly, so
                        // adding Saturday to Ma–vr unmarks that preset.
                        StChip(L.t("Ma–vr"), days == (0..4).toSet(), { days = (0..4).toSet() })
                        StChip(L.t("Weekend"), days == setOf(5, 6), { days = setOf(5, 6) })
                        StChip(L.t("Elke dag"), days == (0..6).toSet(), { days = (0..6).toSet() })
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    (0..6).forEach { d ->
                        val sel = days.contains(d)
                        // Edit mode replaces the selection on every tap, so it always holds
                        // exactly one day; add mode toggles, and clearing the last day disables
                        // saving again.
                        FilterChip(
                            selected = sel,
                            onClick = {
                                days = if (edit != null) setOf(d)
                                    else if (sel) days - d else days + d
                            },
                            label = { dayLabel(d) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    OutlinedTextField(
                        value = start,
                        onValueChange = { start = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(L.t("Start")) },
                        placeholder = { Text("HH:MM") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = end,
                        onValueChange = { end = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(L.t("Eind")) },
                        placeholder = { Text("HH:MM") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                // Over-long input such as a paste is cut at 100 characters; trimming happens only
                // on save, so the stored title can be shorter.
                OutlinedTextField(value = title, onValueChange = { title = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Titel")) }, singleLine = true)
                OutlinedTextField(value = host, onValueChange = { host = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Presentator/host")) }, singleLine = true)
                OutlinedTextField(value = desc, onValueChange = { desc = it.take(255) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Omschrijving")) }, singleLine = false)
                // End times before the start are accepted on purpose; isTime checks only the
                // format, never the order.
                Text(L.t("Een eindtijd vóór de begintijd loopt door na middernacht (bijv. 22:00–02:00)."), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        },
    )
}
