package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ManageData
import nl.evsator.app.i18n.L

@Composable
private fun BroadcastPane(data: ManageData, onSend: (String, () -> Unit) -> Unit) {
    var text by rememberSaveable { mutableStateOf("") }
    var sentInfo by remember { mutableStateOf<String?>(null) }
    // Keyed on sentTo, so the notice updates only when the count changes; a null count keeps the
    // previous notice.
    LaunchedEffect(data.sentTo) {
        data.sentTo?.let { sentInfo = L.t("✅ Verstuurd naar {0} toestellen.", it) }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(
            L.t("Stuur een melding naar iedereen die {0} als favoriet heeft in de app.", data.stream?.name ?: ""),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            L.t("{0} volgers met meldingen aan · nog {1} bericht(en) vandaag", data.followers, data.broadcastLeft),
            color = StColors.Muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        // Over-long edits are dropped whole, not truncated: pasting 200 characters leaves the
        // field unchanged. Swapping "\n" for a space keeps the length, so the check before the
        // swap still holds.
        OutlinedTextField(
            value = text,
            // Messages are capped at 160 characters and kept on a single line
            onValueChange = { if (it.length <= 160) text = it.replace("\n", " ") },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L.t("Bericht")) },
            supportingText = { Text("${text.length}/160") },
            minLines = 3,
        )
        Spacer(Modifier.height(8.dp))
        Button(
            onClick = { onSend(text.trim()) { text = "" } },
            enabled = text.trim().length >= 3 && data.broadcastLeft > 0,
            colors = ButtonDefaults.buttonColors(containerColor = StColors.Teal, contentColor = StColors.OnAccent),
        ) { Text(L.t("Verstuur")) }
        sentInfo?.let { Text(it, modifier = Modifier.padding(top = 10.dp), color = StColors.TealLight) }
        // Uses <= 0 so a negative remaining count also shows the limit notice.
        if (data.broadcastLeft <= 0) Text(L.t("Je hebt het maximum voor vandaag bereikt. Morgen kan het weer."), modifier = Modifier.padding(top = 10.dp), color = StColors.Muted)
    }
}
