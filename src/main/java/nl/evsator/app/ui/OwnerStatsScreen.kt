/*
 * Shows the figures of one owned station as a scrolling list under a top bar with back and refresh
 * actions. When the screen opens, or when id changes, loadOwnerStats fetches the main figures in
 * its own coroutine, while the effect fetches show stats, thumbs and the listener map one after
 * another. Each result lands in its own state holder, and the list adds a section only once that
 * section's data is present, so sections appear as their requests finish. A spinner stands in
 * until the main figures arrive, and figures that are not ok show only their error.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ListenerMap
import nl.evsator.app.data.OwnerStats
import nl.evsator.app.data.OwnerThumbs
import nl.evsator.app.data.ShowStatsResponse
import nl.evsator.app.data.StatPoint
import nl.evsator.app.data.ThumbRow
import nl.evsator.app.i18n.L

/**
 * Route "ownerstats/{id}": the figures of one own station (today, per hour, the last days, the
 * studio cam), its best shows, the listeners' thumbs and where they listen. [token] is the
 * station's name from the route, shown until the figures bring their own.
 */
@Composable
fun OwnerStatsScreen(vm: MainViewModel, id: Int, token: String, onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    // Because these holders are keyed on id, they start empty again when the screen is reused for
    // another station, so the new station begins at the spinner instead of the previous station's
    // figures.
    val data = remember(id) { mutableStateOf<OwnerStats?>(null) }
    var shows by remember(id) { mutableStateOf<ShowStatsResponse?>(null) }
    var thumbs by remember(id) { mutableStateOf<OwnerThumbs?>(null) }
    var map by remember(id) { mutableStateOf<ListenerMap?>(null) }
    LaunchedEffect(id) {
        // loadOwnerStats returns as soon as it has launched its coroutine, so the three calls
        // below run in this effect's coroutine without waiting for the figures; shows and map
        // become null when their request fails.
        loadOwnerStats(scope, loading, vm, id, data)
        shows = runCatching { vm.api.showStats(id) }.getOrNull()
        thumbs = vm.api.ownerThumbs(id, 30)
        map = runCatching { vm.api.listenersMap(id, 30) }.getOrNull()
    }
    val d = data.value

    Column(Modifier.fillMaxSize().background(StColors.bg)) {
        TopAppBar(
            title = { Text(L.t("📊 Cijfers · {0}", d?.name ?: token), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Ic.Back, L.t("Terug")) } },
            actions = { OwnerStatsActions(scope, vm, id, loading, data)(this) },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg),
        )
        when {
            // The order of these checks matters: null means the figures are still loading, then a
            // result whose ok is false shows its error or a general message, and only a good
            // result builds the list.
            d == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            !d.ok -> CenterMessage(d.error ?: L.t("Kan de cijfers niet laden."))
            else -> LazyColumn(contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                item {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        MiniStat(d.today.peak?.toString() ?: "–", L.t("piek"), Modifier.weight(1f))
                        // The average keeps one decimal, so 12.34 shows as "12.3", with the
                        // decimal mark of the device locale.
                        MiniStat(d.today.avg?.let { "%.1f".format(it) } ?: "–", L.t("gemiddeld"), Modifier.weight(1f))
                        MiniStat(d.today.onlinePct?.let { "$it%" } ?: "–", L.t("online"), Modifier.weight(1f))
                    }
                }
                d.cam?.let { cam ->
                    item {
                        Card {
                            Text(L.t("Studiocam is live"), fontWeight = FontWeight.SemiBold)
                            cam.host?.let { Muted(L.t("{0} staat voor de camera", it)) }
                            RowKV(L.t("kijkers"), cam.viewers.toString())
                        }
                    }
                }
                item {
                    Card {
                        Text(L.t("Luisteraars per uur (vandaag, hoogste)"), fontWeight = FontWeight.SemiBold)
                        // The chart is skipped when no hour has a max. Because all returns true on
                        // an empty list, this also covers an empty hours list, so HourBars never
                        // receives an empty list from here.
                        if (d.hours.all { it?.max == null }) Muted(L.t("Nog te weinig metingen.")) else HourBars(d.hours)
                    }
                }
                item { Text(L.t("Laatste 7 dagen"), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp)) }
                // The day cards are listed in the reverse of the order that d.days has.
                items(d.days.reversed()) { day ->
                    Card {
                        RowKV(day.date, L.t("Piek") + " " + (day.max?.toString() ?: "–"))
                        Muted(L.t("Geluisterd") + " " + day.listens + " · " + L.t("Gestemd") + " " + day.votes + " · " +
                            L.t("Verzoekjes") + " " + day.requests)
                    }
                }
                // The best-shows block, heading included, appears only when the request succeeded
                // and returned at least one show, and the shows are ordered from highest average
                // down.
                shows?.takeIf { it.shows.isNotEmpty() }?.let { s ->
                    item {
                        Column(Modifier.padding(top = 6.dp)) {
                            Text(L.t("🏆 Beste programma's"), fontWeight = FontWeight.SemiBold)
                            Muted(L.t("Gemiddeld aantal luisteraars tijdens het programma, laatste 4 weken."))
                        }
                    }
                    items(s.shows.sortedByDescending { it.avg }) { sh ->
                        Card {
                            RowKV(sh.title, L.t("gem. {0}", "%.1f".format(sh.avg)) + L.t(" · piek {0}", sh.peak))
                            Muted("${dayName(sh.weekday)} ${sh.start}–${sh.end}" + (sh.host?.let { " · $it" } ?: ""))
                        }
                    }
                }
                thumbs?.let { t ->
                    item {
                        Card {
                            Text(L.t("👍 Duimpjes van je luisteraars"), fontWeight = FontWeight.SemiBold)
                            // With no loved and no disliked songs, only the empty message shows.
                            // Otherwise the totals come first, and each list is drawn only if it
                            // has rows.
                            if (t.loved.isEmpty() && t.disliked.isEmpty()) Muted(L.t("Nog geen duimpjes in deze periode."))
                            else {
                                Muted(L.t("Totaal: 👍 {0} · 👎 {1}", t.upTotal, t.downTotal))
                                if (t.loved.isNotEmpty()) ThumbList(L.t("Meest geliefd"), t.loved)
                                if (t.disliked.isNotEmpty()) ThumbList(L.t("Minst geliefd"), t.disliked)
                            }
                        }
                    }
                }
                map?.let { m ->
                    item {
                        Card {
                            Text(L.t("🗺️ Waar luisteren ze?"), fontWeight = FontWeight.SemiBold)
                            // A map answer that is not ok shows its error. An ok answer with no
                            // countries and no cities shows the empty message. Only past both
                            // checks are the located and total counts and the country and city
                            // rows drawn.
                            when {
                                !m.ok -> Muted(m.error ?: L.t("Kan de kaart niet laden."))
                                m.countries.isEmpty() && m.cities.isEmpty() -> Muted(L.t("Nog geen locaties bekend voor deze periode."))
                                else -> {
                                    Muted(L.t("{0} van {1} luistersessies met bekende locatie.", m.located, m.total))
                                    // A country with a blank name falls back to its cc code.
                                    m.countries.forEach { c -> RowKV(c.name.ifBlank { c.cc }, c.n.toString()) }
                                    if (m.cities.isNotEmpty()) {
                                        Text(L.t("Top steden"), fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
                                        m.cities.forEach { c -> RowKV("${c.city} (${c.cc})", c.n.toString()) }
                                    }
                                }
                            }
                        }
                    }
                }
                // The trailing spacer leaves 24dp of extra room below the last section.
                item { androidx.compose.foundation.layout.Spacer(Modifier.height(24.dp)) }
            }
        }
    }
}

@Composable
private fun ThumbList(title: String, rows: List<ThumbRow>) {
    Text(title, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 6.dp))
    // Each song gets one row, with its up and down counts side by side.
    rows.forEach { r -> RowKV(r.song, "👍 ${r.up} · 👎 ${r.down}") }
}

/** Today's listeners per hour as bars; hours still to come (null) stay empty. */
@Composable
private fun HourBars(hours: List<StatPoint?>) {
    // The highest hourly max sets the scale, and coerceAtLeast(1) keeps the divisor at 1 or more
    // when every value is 0 or null.
    val max = hours.maxOf { it?.max ?: 0 }.coerceAtLeast(1)
    Row(Modifier.fillMaxWidth().height(70.dp).padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Bottom) {
        hours.forEach { h ->
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom) {
                val v = h?.max
                // A bar is at most 60dp high, which fits the 70dp row minus its 8dp top padding.
                // With a max of 30, a value of 15 gives a 30dp bar, a value of 0 still gets a 2dp
                // stub, and a null hour draws nothing.
                if (v != null) Box(Modifier.fillMaxWidth().height((v * 60f / max).coerceAtLeast(2f).dp)
                    .clip(RoundedCornerShape(2.dp)).background(StColors.teal))
            }
        }
    }
}

/** Refresh icon of the stats screen's top bar. */
@Composable
fun OwnerStatsScreenIcon() = RefreshIcon()

/** Loads the figures of [streamId] into [data]; [loading] is set while it runs. */
internal fun loadOwnerStats(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    vm: MainViewModel,
    streamId: Int,
    data: MutableState<OwnerStats?>,
) {
    // loading turns true before the coroutine starts and false after the figures are stored.
    // Because runCatching turns a failed call into an OwnerStats carrying the no-connection error,
    // the flag is cleared after a failure too.
    loading.value = true
    scope.launch {
        data.value = runCatching { vm.api.ownerStats(streamId) }.getOrElse { OwnerStats(error = L.t("Geen verbinding.")) }
        loading.value = false
    }
}
