/*
 * Builds the full-screen player from five view-model flows: player state, station list,
 * now-playing, saved songs and the sleep deadline. The station is looked up by the player's
 * station id. The name and artwork each fall back from song to station to the player's own fields.
 * With no station id, only a message shows below the top bar, but the sleep dialog after the Box
 * is still composed. Controls call the view model or its player directly, and sharing runs in a
 * coroutine.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

/** Full-screen player: art, station and song, play/stop, skip, save, share and sleep timer. */
@Composable
fun PlayerScreen(vm: MainViewModel, onBack: () -> Unit, onOpenStation: (Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Kept as a State as well as read into player, because the share call below receives the State
    // itself and can read later values after this composition.
    val playerState = vm.player.state.collectAsStateWithLifecycle()
    val player = playerState.value
    // Collected so the station and song below follow the list and now-playing updates.
    val stations by vm.stations.collectAsStateWithLifecycle()
    val nowPlaying = vm.nowPlaying.collectAsStateWithLifecycle().value
    val saved by vm.saved.collectAsStateWithLifecycle()
    val sleepAt by vm.sleepAt.collectAsStateWithLifecycle()
    // Plain remember, so an open dialog closes again if the activity is recreated.
    var sleepOpen by remember { mutableStateOf(false) }
    val id = player.stationId
    // Null when nothing plays or when the id is missing from the collected list; every use below
    // then falls back.
    val station = stations.all.firstOrNull { it.id == id }
    val song = vm.currentSong()
    // For example, no station in the list and no player name gives an empty title.
    val name = station?.name ?: player.stationName ?: ""
    val art = song?.artUrl ?: station?.logoUrl ?: player.logoUrl

    Box(Modifier.fillMaxSize().background(StColors.bg)) {
        // Drawn first, so the 70% opaque background box on the next line dims it.
        PlayerFallbackArt(art)()
        Box(Modifier.fillMaxSize().background(StColors.bg.copy(alpha = .7f)))
        Column(Modifier.fillMaxSize().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, L.t("Terug")) }
                Spacer(Modifier.weight(1f))
                CastButton()
            }
            // return@Column leaves only this Column lambda; the Box still closes and the dialog
            // below is still composed. After this check id is a non-null Int for onOpenStation and
            // the share URL.
            if (id == null) {
                CenterMessage(L.t("Er speelt nu niets."))
                return@Column
            }
            // This spacer and the last one in the Column share the leftover height equally, so the
            // block between them sits in the vertical middle.
            Spacer(Modifier.weight(1f))
            StationLogo(art, name, 260.dp)
            Spacer(Modifier.height(20.dp))
            Text(name, Modifier.clickable { onOpenStation(id) }, style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 1)
            song?.text?.let { Text(it, Modifier.marquee(), color = StColors.muted, style = MaterialTheme.typography.titleMedium, maxLines = 1) }
            Spacer(Modifier.height(16.dp))
            SpectrumEq(player.isPlaying, Modifier.fillMaxWidth().height(48.dp))
            Spacer(Modifier.height(16.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                IconButton(onClick = { vm.skip(false) }) { Icon(Icons.Filled.SkipPrevious, L.t("Vorige zender")) }
                // Always enabled; the tap toggles pause on the player rather than going through
                // the view model.
                PlayButton(playing = player.isPlaying, buffering = player.isBuffering, enabled = true, size = 72.dp,
                    onClick = { vm.player.togglePause() })
                IconButton(onClick = { vm.player.stop() }) { Icon(Icons.Filled.Stop, L.t("Stop")) }
                IconButton(onClick = { vm.skip(true) }) { Icon(Icons.Filled.SkipNext, L.t("Volgende zender")) }
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                val text = song?.text
                // Disabled without song text, since there is nothing to save or match against.
                IconButton(onClick = { vm.toggleSaved() }, enabled = text != null) {
                    // Filled when any saved entry has the same text ignoring case, so a difference
                    // only in capitals still counts as saved.
                    SavedIcon(saved.any { it.text.equals(text, ignoreCase = true) })()
                }
                // Without a station page the link is built from the API base, so id 42 gives
                // baseUrl + /public_stream?id=42. The shared text is the song line, or the station
                // name when there is none.
                IconButton(onClick = {
                    val url = station?.pageUrl ?: (vm.api.baseUrl + "/public_stream?id=" + id)
                    scope.launch { shareNowPlayingCard(ctx, song?.artUrl, station, song, url, text ?: name, playerState) }
                }) { Icon(Icons.Filled.Share, L.t("Delen")) }
                IconButton(onClick = { sleepOpen = true }) {
                    Icon(Icons.Filled.Bedtime, L.t("Slaaptimer"), tint = if (sleepAt != null) StColors.tealLight else StColors.muted)
                }
            }
            Spacer(Modifier.weight(1f))
        }
    }

    if (sleepOpen) AlertDialog(
        onDismissRequest = { sleepOpen = false },
        title = { Text(L.t("Slaaptimer")) },
        text = {
            Column {
                // Each preset sets the timer in minutes and closes the dialog; Timer uit passes
                // null to clear it.
                listOf(15, 30, 45, 60, 90).forEach { m ->
                    TextButton(onClick = { vm.setSleepTimer(m); sleepOpen = false }) { Text(L.t("{0} minuten", m)) }
                }
                TextButton(onClick = { vm.setSleepTimer(null); sleepOpen = false }) { Text(L.t("Timer uit")) }
            }
        },
        confirmButton = { TextButton(onClick = { sleepOpen = false }) { Text(L.t("Annuleren")) } },
    )
}
