package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ManageData
import nl.evsator.app.data.ManageGbMessage
import nl.evsator.app.i18n.L

/** Gastenboek met de mogelijkheid om op berichten te reageren. */
@Composable
private fun GuestbookPane(
    data: ManageData,
    onDelete: (Int, String) -> Unit,
    onReply:  (Int, String, () -> Unit) -> Unit,
) {
    var confirmDelete by remember { mutableStateOf<ManageGbMessage?>(null) }
    var replyTo by remember { mutableStateOf<ManageGbMessage?>(null) }
    replyTo?.let { m ->
        var text by remember(m.id) { mutableStateOf(m.reply ?: "") }
        // The dialog closes only when onReply calls the callback it is given; the reply is sent
        // trimmed.
        AlertDialog(
            onDismissRequest = { replyTo = null },
            title = { Text(L.t("Reageren op {0}", m.name)) },
            text  = { Column {
                Text(m.message, style = MaterialTheme.typography.bodySmall, maxLines = 4,
                    overflow = TextOverflow.Ellipsis, color = StColors.muted)
                Spacer(Modifier.height(8.dp))
                // An edit that would pass 500 characters is dropped whole rather than cut, so
                // pasting longer text leaves the field unchanged.
                OutlinedTextField(value = text, onValueChange = { if (it.length <= 500) text = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Reactie")) },
                    supportingText = { Text("${text.length}/500") }, minLines = 3)
            } },
            confirmButton = { TextButton(onClick = { onReply(m.id, text.trim()) { replyTo = null } }) { Text(L.t("Versturen")) } },
            dismissButton = { TextButton(onClick = { replyTo = null }) { Text(L.t("Annuleren")) } },
        )
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The placeholder is shown only while the guestbook list is empty.
        if (data.guestbook.isEmpty()) {
            item { Text(L.t("Nog geen berichten")) }
        }
        // Message ids must be unique, since duplicate keys make LazyColumn throw.
        items(data.guestbook, key = { "g" + it.id }) { gb ->
            GuestbookItem(gb, onDelete, { replyTo = it }, { confirmDelete = it })
        }
    }
}
