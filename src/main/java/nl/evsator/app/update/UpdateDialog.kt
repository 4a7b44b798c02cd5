/*
 * Shows an update prompt driven by AppUpdater's phase flow, and only while the phase carries
 * update info (Available, Downloading, Ready or Failed). Each recomposition maps the current phase
 * to body text and buttons. Available and Failed offer a download started in a coroutine.
 * Downloading shows progress with no buttons, and Ready offers to install the downloaded file.
 * Dismissal calls AppUpdater.later or dismissReady depending on the phase, and a mandatory update
 * turns off back-press, outside-click and the Later button.
 */
package nl.evsator.app.update

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import nl.evsator.app.i18n.L
import nl.evsator.app.ui.StColors

@Composable
fun UpdateDialog() {
    val context = LocalContext.current
    // This scope is tied to the composition, so a download coroutine launched from it is cancelled
    // when the dialog leaves composition.
    val scope = rememberCoroutineScope()
    // Collection pauses while the lifecycle is below STARTED, and every phase change recomposes
    // the whole dialog.
    val phase by AppUpdater.phase.collectAsStateWithLifecycle()
    // For any other phase, the null from the else branch hits the early return, so no dialog is
    // emitted at all.
    val info = when (val p = phase) {
        is AppUpdater.Phase.Available -> p.info
        is AppUpdater.Phase.Downloading -> p.info
        is AppUpdater.Phase.Ready -> p.info
        is AppUpdater.Phase.Failed -> p.info
        else -> null
    } ?: return

    // Back-press and outside-click only reach this handler when the update is not mandatory,
    // because DialogProperties below blocks them otherwise.
    AlertDialog(
        onDismissRequest = {
            when (phase) {
                // Na download: melding sluiten.
                is AppUpdater.Phase.Ready -> AppUpdater.dismissReady()
                // Tijdens het downloaden niet sluiten.
                is AppUpdater.Phase.Downloading -> {}
                // Beschikbaar/mislukt: uitstellen.
                is AppUpdater.Phase.Available, is AppUpdater.Phase.Failed ->
                    AppUpdater.later(context)
                else -> {}
            }
        },
        title = {
            Text(
                (if (info.mandatory) "⚠️ " else "🎉 ") +
                    if (info.mandatory) L.t("Update nodig") else L.t("Update beschikbaar")
            )
        },
        text = {
            Column(
                Modifier
                    .heightIn(max = 380.dp)
                    .verticalScroll(rememberScrollState())
            ) {
                // L.t fills the {0} placeholder with info.name.
                Text(L.t("Versie {0} staat klaar.", info.name), fontWeight = FontWeight.SemiBold)
                // This extra warning line appears in every phase, because it depends only on info
                // and not on phase.
                if (info.mandatory) {
                    Text(
                        L.t("Deze versie is nodig om de app te kunnen blijven gebruiken."),
                        modifier = Modifier.padding(top = 4.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = StColors.gold,
                    )
                }
                // Blank or whitespace-only notes skip both the heading and the notes text.
                if (info.notes.isNotBlank()) {
                    Text(L.t("Wat is er nieuw?"), Modifier.padding(top = 10.dp), fontWeight = FontWeight.SemiBold)
                    Text(info.notes, Modifier.padding(top = 2.dp), style = MaterialTheme.typography.bodyMedium)
                }
                when (val p = phase) {
                    is AppUpdater.Phase.Downloading -> {
                        // Progress is a fraction and is truncated, not rounded: for example, 0.427
                        // × 100 = 42.7 becomes 42, shown as "42%".
                        Text(L.t("Downloaden… {0}%", (p.progress * 100).toInt()), Modifier.padding(top = 12.dp))
                        // The lambda form reads p.progress when the indicator draws, so the value
                        // always comes from the current Downloading phase.
                        LinearProgressIndicator(
                            progress = { p.progress },
                            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        )
                    }
                    is AppUpdater.Phase.Ready -> Text(
                        if (AppUpdater.needsInstallPermission(context))
                            L.t("Sta EvsaTor één keer toe om apps te installeren (\"Toestaan van deze bron\"), kom terug en tik op Installeren.")
                        else L.t("Gedownload. Tik op Installeren en daarna in het Android-venster op Installeren."),
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    is AppUpdater.Phase.Failed -> Text(
                        p.message,
                        modifier = Modifier.padding(top = 12.dp),
                        color = StColors.down,
                    )
                    else -> Text(
                        L.t("Je instellingen, favorieten en logins blijven gewoon bewaard."),
                        modifier = Modifier.padding(top = 12.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = StColors.muted,
                    )
                }
            }
        },
        confirmButton = {
            when (val p = phase) {
                is AppUpdater.Phase.Downloading -> {} // geen knop terwijl we bezig zijn
                is AppUpdater.Phase.Ready -> Button(onClick = { AppUpdater.install(context, p.file) }) {
                    // The file comes from the Ready phase, so install is only reachable once a
                    // download has finished.
                    Text(L.t("Installeren"))
                }
                else -> Button(onClick = { scope.launch { AppUpdater.download(context) } }) {
                    // Failed only changes the label, and retrying runs the same download call as
                    // the first attempt.
                    Text(if (phase is AppUpdater.Phase.Failed) L.t("Opnieuw proberen") else L.t("Nu bijwerken"))
                }
            }
        },
        properties = DialogProperties(
            // Verplichte updates zijn niet weg te klikken.
            dismissOnBackPress = !info.mandatory,
            dismissOnClickOutside = !info.mandatory,
        ),
        // Tijdens het downloaden geen uitstapmogelijkheid (zie onDismissRequest hierboven).
        dismissButton = {
            if (!info.mandatory && phase !is AppUpdater.Phase.Downloading) {
                // This button is hidden for mandatory updates and during download, so its exits
                // match what onDismissRequest allows: dismissReady after a download, and later
                // otherwise.
                TextButton(onClick = {
                    when (phase) {
                        is AppUpdater.Phase.Ready -> AppUpdater.dismissReady()
                        else -> AppUpdater.later(context)
                    }
                }) {
                    // Without this button, a mandatory update leaves the confirm button as the
                    // only way forward.
                    Text(L.t("Later"))
                }
            }
        },
    )
}
