package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ManageDj
import nl.evsator.app.i18n.L

// Dialog to add or edit a DJ; the studio login fields appear when the camera switch is on.

@Composable
private fun DjDialog(edit: ManageDj?, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    // remember has no key, so these fields keep their values if a different edit is passed while
    // the dialog stays shown.
    var name by remember { mutableStateOf(edit?.name ?: "") }
    var show by remember { mutableStateOf(edit?.showTitle ?: "") }
    var cam by remember { mutableStateOf(edit?.camEnabled ?: false) }
    var login by remember { mutableStateOf(edit?.camLogin ?: "") }
    // The password always starts empty, even when editing, because the existing password is never
    // loaded into the dialog.
    var pass by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onSave(buildMap { put("dj_name", name.trim()); put("show_title", show.trim())
                    // Login fields are still sent when the switch is off, carrying whatever was
                    // typed before.
                    put("cam_enabled", if (cam) "1" else "0")
                    if (edit != null) {
                        put("id", edit.id.toString()); put("cam_login", login.trim())
                        // When editing, an empty password is left out of the map so that, as the
                        // field label says, the stored one stays unchanged.
                        if (pass.isNotEmpty()) put("cam_password", pass)
                    } else {
                        // When adding, cam_password is always sent, even when it is empty.
                        put("cam_login", login.trim()); put("cam_password", pass)
                    }
                })
            }) { Text("Opslaan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L.t("Annuleren")) } },
        title = { Text(if (edit == null) L.t("Deejay toevoegen") else L.t("Deejay wijzigen")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The 80- and 100-character caps apply before trimming, which only happens on
                // save.
                OutlinedTextField(value = name, onValueChange = { name = it.take(80) }, label = { Text(L.t("Naam")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = show, onValueChange = { show = it.take(100) }, label = { Text("Programma (optioneel)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(L.t("Studio-login"), fontWeight = FontWeight.SemiBold)
                        Text(L.t("Live met camera, uitzenden en verzoekjes bijhouden"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
                    }
                    Switch(checked = cam, onCheckedChange = { cam = it })
                }
                if (cam) {
                    // The login is lowercased and stripped to letters, digits and "._-", up to 40
                    // characters. For example, "DJ Max!" becomes "djmax".
                    OutlinedTextField(value = login, onValueChange = { login = it.lowercase().filter { c -> c.isLetterOrDigit() || c in "._-" }.take(40) }, label = { Text(L.t("Inlog-naam")) }, placeholder = { Text(L.t("bv. djnaam")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text(if (edit == null) "Wachtwoord" else "Nieuw wachtwoord (leeg = ongewijzigd)") }, singleLine = true, modifier = Modifier.fillMaxWidth(), visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Password))
                }
            }
        }
    )
}
