/*
 * Shows a song request dialog for one station. It loads that station's request form, then lets the
 * user send a song, a name and an optional message. Local Compose state drives every branch: form
 * stays null until loading finishes, sending blocks repeat taps, error holds the last failure
 * text, and done switches the title, body and buttons to a confirmation. The confirm button and
 * the body read the same form value, so the input fields and the send action appear together only
 * once the form is loaded and open.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.RequestForm
import nl.evsator.app.i18n.L

/** Dialoog om een verzoekje naar een station te sturen. Haalt eerst het verzoekformulier op
 *  en toont daarna het formulier, de reden waarom het dicht is, of een bevestiging. */
@Composable
fun SongRequestDialog(vm: MainViewModel, stationId: Int, stationName: String, onDismiss: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Null means the form is still loading, so the body shows a spinner and no confirm button is
    // composed.
    var form by remember { mutableStateOf<RequestForm?>(null) }
    var song by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    var message by remember { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var done by remember { mutableStateOf(false) }

    // Keyed on stationId, so a new id fetches again. The name is prefilled only when the form
    // supplies a non-blank one; otherwise anything already typed stays.
    LaunchedEffect(stationId) {
        val f = vm.requestForm(stationId)
        form = f
        if (!f.name.isNullOrBlank()) name = f.name
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            val f = form
            if (f != null && f.open && !done) {
                // Song and name each need at least two characters after trimming. For example, " a
                // " trims to one character and keeps the button disabled.
                val disabled = sending || song.trim().length < 2 || name.trim().length < 2
                // error is cleared before launching, so an earlier failure message disappears
                // while the new attempt runs.
                TextButton(onClick = {
                    sending = true; error = null
                    scope.launch {
                        // A null result means success; any other value is the message shown under
                        // the fields. A missing f.t is sent as an empty string.
                        val res = vm.sendSongRequest(stationId, song.trim(), name.trim(), message.trim(), f.t ?: "")
                        // Reset before checking the result, so a failed attempt re-enables the
                        // button while the typed fields keep their contents for a retry.
                        sending = false
                        if (res == null) done = true else error = res
                    }
                }, enabled = !disabled) { Text(if (sending) L.t("Bezig…") else L.t("Versturen")) }
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(if (done) L.t("Sluiten") else L.t("Annuleren")) } },
        title = { Text(if (done) L.t("Verzoekje verstuurd! 🎶") else L.t("Verzoekje voor {0}", stationName)) },
        text = {
            val f = form
            when {
                // Checked before the other branches, so nothing reads f until it has loaded.
                f == null -> Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
                done -> Text(L.t("Je verzoekje staat op de lijst van de deejay. Blijf luisteren!"))
                // The form's own reason is used when present; otherwise a generic closed notice is
                // shown.
                !f.open -> Text(f.reason ?: L.t("Dit station ontvangt nu geen verzoekjes."))
                else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // take truncates rather than rejects, so pasting 150 characters keeps the
                    // first 120. Name and message are capped at 40 and 200 characters the same
                    // way.
                    OutlinedTextField(song, { song = it.take(120) }, label = { Text(L.t("Welk nummer wens je?")) },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(name, { name = it.take(40) }, label = { Text(L.t("Jouw naam")) },
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(message, { message = it.take(200) }, label = { Text(L.t("bericht voor de dj (optioneel)")) },
                        modifier = Modifier.fillMaxWidth())
                    error?.let { Text(it, color = StColors.down, style = MaterialTheme.typography.bodySmall) }
                    if (f.played.isNotEmpty()) {
                        // Hooguit drie recent op verzoek gedraaide nummers.
                        Text(L.t("Net gedraaid op verzoek:"), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                        // Only the first three entries are shown, in the order the form lists
                        // them.
                        f.played.take(3).forEach { Text("• $it", color = StColors.muted, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
        }
    )
}
