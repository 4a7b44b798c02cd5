package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import nl.evsator.app.data.ManageData
import nl.evsator.app.i18n.L

@Composable
private fun SettingsPane(
    data: ManageData, bgUrl: String?, isBusy: Boolean,
    onPickPhoto: () -> Unit, onDeleteBg: () -> Unit,
    onModeSelected: (String, String) -> Unit,
) {
    // Plain remember, not rememberSaveable, so an open confirm dialog is lost when the activity is
    // recreated, e.g. on rotation.
    var showConfirmDelete by remember { mutableStateOf(false) }
    // Padding comes after verticalScroll, so it scrolls with the content instead of staying fixed
    // around the viewport.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {

        // ── Achtergrond ──
        Text(L.t("🖼️ Achtergrond"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Surface(Modifier.fillMaxWidth().height(150.dp), shape = RoundedCornerShape(14.dp), color = StColors.surface) {
            Box(contentAlignment = Alignment.Center) {
                if (bgUrl != null) {
                    // Crop fills the 150 dp box, so a photo whose aspect ratio differs has its
                    // edges cut off in this preview.
                    AsyncImage(model = bgUrl, contentDescription = L.t("Achtergrond"), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(L.t("Nog geen eigen achtergrond"), color = StColors.muted)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while isBusy so a second pick or delete cannot start while one is still
            // running.
            Button(onClick = onPickPhoto, enabled = !isBusy) {
                Text(if (bgUrl == null) L.t("Foto kiezen") else L.t("Andere foto"))
            }
            if (bgUrl != null) {
                OutlinedButton(onClick = { showConfirmDelete = true }, enabled = !isBusy) {
                    Text(L.t("Verwijderen"), color = StColors.bad)
                }
            }
        }
        Text(L.t("Liggende foto werkt het mooist (bijv. 1920 × 1080). Hij komt achter je station in de app en op je stationspagina."), color = StColors.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        if (showConfirmDelete) {
            // Reachable only while a background exists, because the delete button that sets the
            // flag is shown only then. Confirm clears the flag before calling onDeleteBg, so the
            // dialog closes even if that call fails.
            AlertDialog(
                onDismissRequest = { showConfirmDelete = false },
                confirmButton = { TextButton(onClick = { showConfirmDelete = false; onDeleteBg()}) { Text(L.t("Verwijderen"), color = StColors.bad) } },
                dismissButton = { TextButton(onClick = { showConfirmDelete = false }) { Text(L.t("Annuleren")) } },
                title = { Text(L.t("Achtergrond verwijderen?")) },
                text = { Text(L.t("De achtergrond verdwijnt uit de app en van je stationspagina.")) }
            )
        }

        Spacer(Modifier.height(20.dp))
        // ── Verzoekjes ──
        Text(L.t("🎵 Verzoekjes"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // A row is marked only when the stream's current mode equals its key. With a null stream
        // no row is marked. Clicks here are not blocked by isBusy.
        data.requestModes.forEach { opt ->
            OptionRow(opt.label, data.stream?.requestsMode == opt.key) {
                onModeSelected("/api/settings/requests-mode", opt.key)
            }
        }

        Spacer(Modifier.height(20.dp))
        // ── Gastenboek ──
        Text(L.t("📖 Gastenboek"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        data.guestbookModes.forEach { opt ->
            OptionRow(opt.label, data.stream?.guestbookMode == opt.key) {
                onModeSelected("/api/settings/guestbook-mode", opt.key)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            L.t("Wijzigingen gelden meteen, ook op de website."),
            color = StColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // Padding comes before clickable, so the 2 dp gap between rows does not respond to taps.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) StColors.accent.copy(alpha = 0.08f) else StColors.surface
    ) {
        // Three spaces stand in for "✓ " so unselected labels line up roughly with the selected
        // one.
        Text(
            (if (selected) "✓ " else "   ") + L.t(label),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) StColors.accent else StColors.text
        )
    }
}
