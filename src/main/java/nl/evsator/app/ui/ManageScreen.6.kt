package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ManageData
import nl.evsator.app.data.ManageDj
import nl.evsator.app.i18n.L

// Turns digit-only input such as "930" or "0930" into "09:30"; anything else is only trimmed.
private fun fix(s: String): String {
    val digits = s.filter { it.isDigit() }
    // Any input without a colon and with 3 or 4 digits is reformatted, so "9.30" also becomes
    // "09:30". Two digits, five or more, or any input with a colon is only trimmed.
    if (':' !in s && digits.length in 3..4) {
        val padded = digits.padStart(4, '0')
        return padded.take(2) + ":" + padded.takeLast(2)
    }
    return s.trim()
}

@Composable
private fun DjsPane(
    data: ManageData,
    onAction: (Map<String, String>, () -> Unit) -> Unit,
    onDelete: (Int) -> Unit
) {
    var editDj by remember { mutableStateOf<ManageDj?>(null) }
    var showDjDialog by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf<ManageDj?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item {
            DjsPaneHeader(data = data, onAdd = { showDjDialog = true })
        }
        if (data.djs.isEmpty()) {
            item { Text(L.t("Nog geen DJ's")) }
        }
        // Keys must be unique, so a repeated DJ id in the list breaks the LazyColumn.
        items(data.djs, key = { "dj${it.id}" }) { dj ->
            DjItem(
                dj = dj,
                onEdit = { editDj = dj },
                onDelete = { confirmDel = dj }
            )
        }
        item { Spacer(Modifier.height(80.dp)) }
    }
    // A null DJ means add mode and a non-null DJ means edit mode. Dismissing clears both flags.
    if (showDjDialog || editDj != null) {
        // Reads the delegated state once into a local, so the dialog gets a single snapshot of the
        // DJ being edited.
        val current = editDj
        DjDialog(
            edit = current,
            onDismiss = { showDjDialog = false; editDj = null },
            onSave = { fields ->
                onAction(fields) {
                    // The dialog closes only when onAction runs this callback, so entered fields
                    // stay open otherwise.
                    showDjDialog = false
                    editDj = null
                }
            }
        )
    }
    confirmDel?.let { dj ->
        AlertDialog(
            onDismissRequest = { confirmDel = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(dj.id)
                    confirmDel = null
                }) { Text(L.t("Verwijder")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDel = null }) { Text(L.t("Annuleer")) }
            },
            title = { Text(L.t("Verwijderen")) },
            text = { Text(L.t("{0} wordt verwijderd, ook de studio-login.", dj.name)) }
        )
    }
}
