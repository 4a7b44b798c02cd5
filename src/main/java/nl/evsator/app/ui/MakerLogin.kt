/*
 * Shows the card and the dialog that let station owners and deejays sign in. The card only reports
 * which button was tapped. The caller turns that into a value of the shared loginKind state, and
 * MakerLoginDialog reads the same state to decide whether to draw itself and which login to run.
 * The dialog keys its form fields on that value and runs the login in a coroutine. It writes ""
 * back to loginKind on success or cancel, which makes it render nothing again.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

/** Card for station owners and deejays: pick who you are, then the login dialog opens. */
@Composable
fun MakerLogin(onOwnerLogin: () -> Unit, onDjLogin: () -> Unit) {
    // The card reuses the shared card colour, so it matches the other account cards it sits
    // between.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = cardColor()) {
        Column(Modifier.padding(14.dp)) {
            Text(L.t("🎙 Inloggen als station of deejay"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Text(L.t("Kies wie je bent. Inloggen is alleen voor stationseigenaren en deejays."),
                color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(10.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both buttons get weight(1f), so they split the row evenly whatever their label
                // lengths in the current language.
                Button(onClick = onOwnerLogin, modifier = Modifier.weight(1f)) { Text(L.t("Stationseigenaar")) }
                OutlinedButton(onClick = onDjLogin, modifier = Modifier.weight(1f)) { Text(L.t("Deejay")) }
            }
        }
    }
}

/**
 * Login dialog for [loginKind] "user" (owner, with a 2FA code when the server asks for it) or "dj";
 * any other value shows nothing. Closing or a good login sets it back to "".
 */
@Composable
fun MakerLoginDialog(vm: MainViewModel, loginKind: MutableState<String>) {
    // The scope is created before the early return below, so it stays in composition while the
    // dialog is hidden and shown again.
    val scope = rememberCoroutineScope()
    val kind = loginKind.value
    // Any other value renders nothing, including the "" that close() writes, so clearing loginKind
    // is what hides the dialog.
    if (kind != "user" && kind != "dj") return
    val dj = kind == "dj"
    // Every field is remembered with kind as key, so switching between owner and deejay starts
    // from an empty form, with "keep" on, no 2FA field and no error.
    var ident by remember(kind) { mutableStateOf("") }
    var pass by remember(kind) { mutableStateOf("") }
    var code by remember(kind) { mutableStateOf("") }
    var need2fa by remember(kind) { mutableStateOf(false) }
    var keep by remember(kind) { mutableStateOf(true) }
    var busy by remember(kind) { mutableStateOf(false) }
    var error by remember(kind) { mutableStateOf<String?>(null) }
    // Only resets the shared state; the form values are dropped along with it because their
    // remember calls are no longer reached.
    val close = { loginKind.value = "" }
    AlertDialog(
        onDismissRequest = { if (!busy) close() },
        title = { Text(if (dj) L.t("Inloggen als deejay") else L.t("Inloggen als klant")) },
        text = {
            Column {
                Text(
                    if (dj) L.t("Je draait bij een station. Log in met de studio-login die je van je station kreeg.")
                    else L.t("Je hebt een station op EvsaTor. Log in met je account van de website."),
                    color = StColors.muted, style = MaterialTheme.typography.bodySmall,
                )
                OutlinedTextField(ident, { ident = it }, label = { Text(if (dj) L.t("Inlognaam") else L.t("Gebruikersnaam of e-mail")) },
                    singleLine = true, modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                OutlinedTextField(pass, { pass = it }, label = { Text(L.t("Wachtwoord")) }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                // The code field appears only after the server has asked for 2FA. Input keeps only
                // digits and at most 8 of them, so pasting "123 456" gives "123456".
                if (need2fa) OutlinedTextField(code, { code = it.filter(Char::isDigit).take(8) },
                    label = { Text(L.t("Code uit je authenticator-app")) }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
                // The whole row toggles keep, not just the checkbox, so tapping the explanation
                // text works too.
                Row(Modifier.fillMaxWidth().padding(top = 6.dp).clickable { keep = !keep }, verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = keep, onCheckedChange = { keep = it })
                    Column {
                        Text(L.t("Ingelogd blijven"))
                        Text(L.t("30 dagen op dit toestel, zoals \"Onthoud mij\" op de site"),
                            color = StColors.muted, style = MaterialTheme.typography.labelSmall)
                    }
                }
                if (dj) Text(L.t("Wachtwoord kwijt? Vraag de eigenaar van het station om een nieuw wachtwoord voor je studio-login."),
                    color = StColors.muted, style = MaterialTheme.typography.labelSmall)
                // The last failure message stays visible until the next attempt clears it in
                // onClick.
                error?.let { Text(it, color = StColors.down, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp)) }
            }
        },
        confirmButton = {
            Button(
                enabled = !busy && ident.isNotBlank() && pass.isNotEmpty() && (!need2fa || code.isNotEmpty()),
                onClick = {
                    busy = true
                    error = null
                    scope.launch {
                        // Both branches turn a thrown exception into the no-connection text, so
                        // every failure ends up in the error field and busy is always reset below.
                        if (dj) {
                            // djLogin returns null on success and an error text otherwise.
                            val err = runCatching { vm.djLogin(ident.trim(), pass, keep) }.getOrElse { L.t("Geen verbinding.") }
                            if (err == null) close() else error = err
                        } else {
                            // login returns a pair: whether the server wants a 2FA code, and an
                            // error text, or null on success. A first try without a code that
                            // comes back with twofa true reveals the code field. need2fa is never
                            // switched off again in this dialog, so later failures keep the field
                            // visible.
                            val (twofa, err) = runCatching { vm.login(ident.trim(), pass, code.trim(), keep) }.getOrElse { false to L.t("Geen verbinding.") }
                            if (err == null) close() else { need2fa = need2fa || twofa; error = err }
                        }
                        // Cleared only once the request has returned, re-enabling the buttons and
                        // dismissal.
                        busy = false
                    }
                },
            ) { Text(if (busy) L.t("Even geduld…") else L.t("Inloggen")) }
        },
        dismissButton = { TextButton(onClick = close, enabled = !busy) { Text(L.t("Annuleren")) } },
    )
}
