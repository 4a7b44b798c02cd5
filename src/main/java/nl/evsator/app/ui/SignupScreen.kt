/*
 * A sign-up form that checks its fields locally, sends them to vm.api.register and, on success,
 * swaps the form for a result view. Username, email and passwords are local state. The station
 * fields are MutableState objects handed to SignupStreamFields, which edits them in place, and
 * submit() reads them back. Categories load once when the screen enters. The file also holds the
 * sign-up card used in lists and the category chip picker.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.RegCategory
import nl.evsator.app.data.RegisterResponse
import nl.evsator.app.i18n.L

/**
 * Route "signup": a free owner account, optionally with the station right away (name, category,
 * stream URL, which the server tests). After signing up the user is logged in and can go to the
 * studio ([onGoDeck]).
 */
@Composable
fun SignupScreen(vm: MainViewModel, onBack: () -> Unit, onGoDeck: () -> Unit, openWeb: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Username and email survive activity recreation; the two passwords use plain remember and are
    // not put into saved state.
    var username by rememberSaveable { mutableStateOf("") }
    var email by rememberSaveable { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var pass2 by remember { mutableStateOf("") }
    // Starts on, so by default the station name, URL and category are required.
    val addStream = remember { mutableStateOf(true) }
    // These stay as MutableState objects, not delegates, so SignupStreamFields gets the holders
    // themselves and its edits land here.
    val stName = remember { mutableStateOf("") }
    val stCat = remember { mutableStateOf("") }
    val stUrl = remember { mutableStateOf("") }
    // Empty until regCategories returns; the effect runs once per entry to the screen.
    val cats = remember { mutableStateOf<List<RegCategory>>(emptyList()) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var suggestions by remember { mutableStateOf<List<String>>(emptyList()) }
    // Set only on a successful reply; while non-null the form is replaced by the result view.
    var done by remember { mutableStateOf<RegisterResponse?>(null) }
    LaunchedEffect(Unit) { cats.value = vm.api.regCategories().categories }

    // Checks run in order and only the first failure is shown. Example: a blank email with a
    // 5-character password reports only Vul alle velden in.
    fun submit() {
        error = when {
            username.isBlank() || email.isBlank() || pass.isEmpty() -> L.t("Vul alle velden in.")
            // Only the presence of an @ is checked here.
            !email.contains('@') -> L.t("Ongeldig e-mailadres.")
            // Length counts characters of the untrimmed password, so spaces count toward the 8.
            pass.length < 8 -> L.t("Wachtwoord moet minimaal 8 tekens zijn.")
            pass != pass2 -> L.t("Wachtwoorden komen niet overeen.")
            // Station checks apply only when addStream is on; the category key must be non-empty.
            addStream.value && (stName.value.isBlank() || stUrl.value.isBlank()) -> L.t("Vul de naam van je station en de stream-URL in.")
            addStream.value && stCat.value.isEmpty() -> L.t("Kies een categorie voor je stream.")
            else -> null
        }
        // On a validation failure busy stays false and nothing is sent.
        if (error != null) return
        // Set before launching so the button is disabled for the whole request.
        busy = true
        scope.launch {
            // Username and email are trimmed, and the password is sent as typed. The station keys
            // are added only when addStream is on, and category carries the chip key.
            val fields = buildMap {
                put("username", username.trim()); put("email", email.trim()); put("password", pass)
                if (addStream.value) { put("station_name", stName.value.trim()); put("stream_url", stUrl.value); put("category", stCat.value) }
            }
            val r = vm.api.register(fields)
            // On success the view model gets the reply first, then done switches the screen. On
            // failure the server's error or a default is shown, and suggestions are replaced by
            // the reply's list.
            if (r.ok) { vm.afterRegister(r); done = r } else { error = r.error ?: L.t("Aanmelden mislukt."); suggestions = r.suggestions }
            busy = false
        }
    }

    Column(Modifier.fillMaxSize().background(StColors.bg)) {
        TopAppBar(
            title = { Text(L.t("Station aanmelden")) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Ic.Back, L.t("Terug")) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg),
        )
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
            // Copied to a local val so the null check smart-casts; done itself is a delegated var.
            val r = done
            if (r != null) {
                // A streamId above 0 means the station was created with the account.
                Text(if (r.streamId > 0) L.t("Je account is aangemaakt en je station staat erin.") else L.t("Je account is aangemaakt. Je kunt nu je station toevoegen."),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Shown alongside the success text: the account was created even though the stream
                // could not be reached.
                if (r.streamError) Text(L.t("Je stream is niet bereikbaar. Controleer je encoder of server."), color = StColors.down,
                    modifier = Modifier.padding(top = 6.dp))
                Spacer(Modifier.height(12.dp))
                Button(onClick = onGoDeck, modifier = Modifier.fillMaxWidth()) { Text(L.t("Naar mijn studio")) }
                // Ends the column here, so none of the form below composes after a successful
                // sign-up.
                return@Column
            }
            Text(L.t("Gratis aanmelden"), fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
            Text(L.t("Gratis. Na het aanmelden staat je station in de app en op de site, en ben je meteen ingelogd."),
                color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            // Each edit is trimmed and cut to 40 characters; a typed trailing space is dropped at
            // once.
            Field(username, { username = it.trim().take(40) }, L.t("Gebruikersnaam"))
            if (suggestions.isNotEmpty()) {
                Text(L.t("Deze adressen werken wel. Tik om te gebruiken:"), color = StColors.muted,
                    style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Tapping a suggestion replaces the username; its chip shows as selected while
                    // the text matches exactly.
                    suggestions.forEach { s -> StChip(s, username == s) { username = s } }
                }
            }
            Field(email, { email = it.trim() }, L.t("E-mailadres"), keyboard = KeyboardType.Email)
            OutlinedTextField(pass, { pass = it }, label = { Text(L.t("Wachtwoord (minimaal 8 tekens)")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            OutlinedTextField(pass2, { pass2 = it }, label = { Text(L.t("Herhaal wachtwoord")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp))
            Spacer(Modifier.height(12.dp))
            SignupStreamFields(stName, stCat, stUrl, addStream, cats)()
            error?.let { Text(it, color = StColors.down, modifier = Modifier.padding(top = 8.dp)) }
            Spacer(Modifier.height(12.dp))
            // Disabled while busy; the busy label says whether a stream test is part of the
            // request.
            Button(onClick = { submit() }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(if (!busy) L.t("Account aanmaken") else if (addStream.value) L.t("Stream testen en aanmelden…") else L.t("Account aanmaken…"))
            }
            Text(L.t("Door een account aan te maken ga je akkoord met de privacyverklaring & voorwaarden."),
                color = StColors.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 8.dp))
            TextButton(onClick = { openWeb(vm.api.baseUrl + "/privacy", L.t("Privacy & voorwaarden")) }) { Text(L.t("Privacy & voorwaarden")) }
        }
    }
}

/** The "sign up your station" card in lists; a tap calls [onSignup]. */
@Composable
fun StationSignup(onSignup: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onSignup), shape = RoundedCornerShape(14.dp), color = cardColor()) {
        Column(Modifier.padding(14.dp)) {
            Text(L.t("✨ Nog geen station hier? Meld het gratis aan"), fontWeight = FontWeight.SemiBold)
            Text(L.t("Gratis. Na het aanmelden staat je station in de app en op de site, en ben je meteen ingelogd."),
                color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** One category for the new stream, chosen from [cats]; [onSelect] gets its key. */
@Composable
fun CategoryPicker(cats: List<RegCategory>, selected: String, onSelect: (String) -> Unit) {
    Text(L.t("Categorie"), color = StColors.muted, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 8.dp))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The label is shown, but selection and onSelect both use the key.
        cats.forEach { c -> StChip(c.label, c.key == selected) { onSelect(c.key) } }
    }
}
