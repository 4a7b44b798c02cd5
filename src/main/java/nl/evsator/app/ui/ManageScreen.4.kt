package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ManageData
import nl.evsator.app.data.ManageShow

@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Both the row and the radio button call onClick, so tapping the label also selects the
    // option.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        Text(label, fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
    }
}

@Composable
private fun SchedulePane(
    data: ManageData,
    onSave: (Map<String, String>, () -> Unit) -> Unit,
    onDelete: (Int) -> Unit,
) {
    var edit by remember { mutableStateOf<ManageShow?>(null) }
    var adding by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf<ManageShow?>(null) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // The add button is the first list item, so it scrolls away with the shows.
        item {
            Button(
                onClick = { adding = true; edit = null },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("+ Toevoegen") }
        }
        items(data.shows) { show ->
            Card(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("${dayName(show.weekday)} ${show.start}–${show.end}  ${show.title}",
                            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        // Blank hosts get no second line, so cards differ in height.
                        if (show.host.isNotBlank())
                            Text(show.host, style = MaterialTheme.typography.bodySmall,
                                color = ComposeColor.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Resetting adding means the shared dialog gets this show, not a blank form.
                    TextButton(onClick = { edit = show; adding = false }) { Text("Bewerken") }
                    IconButton(onClick = { confirmDel = show }) {
                        Icon(Icons.Filled.Delete, "Verwijderen", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    // One dialog serves both adding and editing.
    if (adding || edit != null)
        // A null edit opens the dialog for a new show. It closes only when onSave calls the
        // callback it receives, so it stays open until the caller reports completion. Dismissing
        // clears both flags without saving.
        ShowDialog(edit, { adding = false; edit = null }) { p -> onSave(p) { adding = false; edit = null } }
    // Deleting asks for confirmation first. onDelete receives the show's id, and the confirmation
    // closes right after the call without waiting for a result.
    confirmDel?.let { s ->
        AlertDialog(
            onDismissRequest = { confirmDel = null },
            confirmButton = {
                TextButton(onClick = { onDelete(s.id); confirmDel = null }) { Text("Toch verwijderen") }
            },
            dismissButton = { TextButton(onClick = { confirmDel = null }) { Text("Annuleren") } },
            title = { Text("Uitzending verwijderen") },
            text = { Text("${dayName(s.weekday)} ${s.start}–${s.end}: ${s.title}") },
        )
    }
}
