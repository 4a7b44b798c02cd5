/*
 * Shows one station's song requests in three status tabs, read from vm.requests. A LaunchedEffect
 * keyed on station and tab loads once, waits 20 seconds, then hands over to vm.requestsLoop;
 * changing either key cancels it and starts over. Cards and the clear button call back into the
 * view model with the current tab. camRequestsLoad separately fills caller-owned states with the
 * open list and finds the ids new since its last call.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.SongRequest
import nl.evsator.app.i18n.L

/**
 * Route "requests/{id}": the song-request inbox of one station, in three lists (on the list,
 * played, skipped). Refreshes every 20 seconds.
 */
@Composable
fun RequestsScreen(vm: MainViewModel, stationId: Int, stationName: String, onBack: () -> Unit) {
    // The keys new, played and rejected are sent as-is to the view model; rememberSaveable keeps
    // the chosen tab across recreation.
    var tab by rememberSaveable { mutableStateOf("new") }
    // First tap of the two-tap clear; plain remember, and reset at the start of every effect run.
    var armedClear by remember { mutableStateOf(false) }
    val st by vm.requests.collectAsStateWithLifecycle()
    // Cancelling this effect during the delay stops the pending hand-over for the old station or
    // tab.
    LaunchedEffect(stationId, tab) {
        armedClear = false
        vm.loadRequests(stationId, tab)
        delay(20_000)
        vm.requestsLoop(stationId, tab)
    }
    val data = st.data

    Column(Modifier.fillMaxSize().background(StColors.bg)) {
        TopAppBar(
            title = { Text(L.t("Verzoekjes · {0}", stationName), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Ic.Back, L.t("Terug")) } },
            actions = { IconButton(onClick = { vm.loadRequests(stationId, tab) }) { Icon(Ic.Refresh, L.t("Vernieuwen")) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg),
        )
        // Counts are null until data arrives, so labels show without numbers; with counts a label
        // reads like Gedraaid (3).
        val counts = data?.counts
        Row(Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            listOf(
                "new" to L.t("Op de lijst") + (counts?.let { " (${it.new})" } ?: ""),
                "played" to L.t("Gedraaid") + (counts?.let { " (${it.played})" } ?: ""),
                "rejected" to L.t("Overgeslagen") + (counts?.let { " (${it.rejected})" } ?: ""),
            ).forEach { (key, label) -> StChip(label, tab == key) { tab = key } }
        }
        if (data?.mode == "off") Text(L.t("Verzoekjes staan uit voor dit station."), color = StColors.gold,
            style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        // Order matters: an error only replaces the screen when there is no data, so data already
        // shown stays visible even if st.error is set; no data and no error shows the spinner.
        when {
            data == null && st.error != null -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                CenterMessage(st.error!!)
                TextButton(onClick = { vm.loadRequests(stationId, tab) }) { Text(L.t("Opnieuw proberen")) }
            }
            data == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (data.requests.isEmpty()) item {
                    CenterMessage(if (tab == "new") L.t("Geen open verzoekjes. Lekker bezig! 🎧") else L.t("Niets in deze lijst."))
                }
                // The key is tied to the request id, so a row keeps its state when a reload
                // reorders the list.
                items(data.requests, key = { "rq" + it.id }) { r ->
                    RequestCard(r,
                        onStatus = { status -> vm.setRequestStatus(stationId, r.id, status, tab) },
                        onDelete = { vm.deleteRequest(stationId, r.id, tab) })
                }
                // Clearing empties the played and skipped lists; it takes two taps.
                if (tab != "new" && data.requests.isNotEmpty()) item {
                    // The first tap only arms; the second disarms and calls deleteRequest with a
                    // null id. Nothing disarms on a timer, only a second tap or a tab or station
                    // change.
                    TextButton(onClick = { if (armedClear) { armedClear = false; vm.deleteRequest(stationId, null, tab) } else armedClear = true }) {
                        Text(if (armedClear) L.t("Zeker? Tik nog eens: gedraaid én overgeslagen worden gewist") else L.t("🗑 Gedraaid en overgeslagen leegmaken"),
                            color = if (armedClear) StColors.down else StColors.muted)
                    }
                }
            }
        }
    }
}

/**
 * One request card; both callbacks go up to the screen, which adds station and tab.
 */
@Composable
private fun RequestCard(r: SongRequest, onStatus: (String) -> Unit, onDelete: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = cardColor()) {
        Column(Modifier.padding(12.dp)) {
            Text(r.song, fontWeight = FontWeight.Bold)
            Text(r.name, color = StColors.tealLight, style = MaterialTheme.typography.bodySmall)
            r.message?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 4.dp)) }
            // Keeps the first 16 characters and turns T into a space, so a value shaped like
            // yyyy-MM-ddTHH:mm:ss shows date and minutes without seconds.
            r.createdAt?.let { Text(it.take(16).replace("T", " "), color = StColors.muted, style = MaterialTheme.typography.labelSmall) }
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Open requests can be marked played or skipped; any other status only offers
                // putting it back on the list.
                if (r.status == "new") {
                    Button(onClick = { onStatus("played") },
                        colors = ButtonDefaults.buttonColors(containerColor = StColors.teal, contentColor = StColors.onAccent), content = RotatedLabel)
                    OutlinedButton(onClick = { onStatus("rejected") }) { Text(L.t("Overslaan")) }
                } else {
                    OutlinedButton(onClick = { onStatus("new") }) { Text(L.t("Terug op de lijst")) }
                }
                TextButton(onClick = onDelete) { Text(L.t("Weghalen"), color = StColors.muted) }
            }
        }
    }
}

/**
 * Loads the open requests of [streamId] into [list] and [mode]; [fresh] gets the ids that came in
 * since the previous load (none on the first), [seen] all ids so far. A failure only sets [error].
 */
internal suspend fun camRequestsLoad(
    vm: MainViewModel,
    streamId: Int,
    error: MutableState<String>,
    mode: MutableState<String>,
    seen: MutableState<Set<Long>>,
    fresh: MutableState<Set<Long>>,
    list: MutableState<List<SongRequest>?>,
) {
    // Any exception becomes null, so a thrown error and a not-ok reply take the same path; only
    // the new list is fetched.
    val r = runCatching { vm.api.requests(streamId, "new") }.getOrNull()
    if (r == null || !r.ok) {
        // On failure list, seen, fresh and mode keep their old values.
        error.value = r?.error ?: L.t("Kan de verzoekjes niet laden.")
        return
    }
    error.value = ""
    mode.value = r.mode ?: ""
    val ids = r.requests.map { it.id }.toSet()
    // On the first load list is still null, so nothing is flagged. Example: seen {1, 2} and reply
    // {2, 3} gives fresh {3} and seen {1, 2, 3}.
    fresh.value = if (list.value == null) emptySet() else ids - seen.value
    // seen only grows, so an id that leaves the list and later returns is not flagged again.
    seen.value = seen.value + ids
    // Set last, so the null check above sees the state from before this call.
    list.value = r.requests
}
