/*
 * Renders the radio programme guide and a per-station schedule block as Compose UI, using show
 * times in epoch seconds from the view model's API. GuideScreen fetches the whole guide through
 * loadGuide into remembered state holders, filters out shows that have ended, splits the rest into
 * playing now and upcoming, and groups upcoming rows under day labels from dayLabel.
 * StationScheduleSection fetches one station's schedule. Both draw each show with ShowRow, whose
 * bell button calls the shared lambda from rememberBellToggle. That lambda flips a reminder in
 * ShowReminders, and both screens pick up the change through the ShowReminders.ids flow.
 */
package nl.evsator.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.i18n.L
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Takes epoch seconds and multiplies by 1000 for Date, formatting in the device locale and default
 * time zone.
 */
private fun formatHourMinute(ts: Long): String =
    SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ts * 1000))

// Middernacht van de dag van een tijdstip (ms), in de apparaattijdzone
private fun dayMidnight(ts: Long): Long = Calendar.getInstance().apply {
    // Unlike the other helpers here, ts is already in milliseconds.
    timeInMillis = ts
    set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
}.timeInMillis

/**
 * Turns a show's start time in seconds into a day header: today, tomorrow, or a capitalised
 * weekday and date in the app language (L.lang).
 */
internal fun dayLabel(ts: Long): String {
    val ms = ts * 1000
    // Comparing local midnights rather than raw timestamps makes 23:59 today and 00:01 tomorrow
    // differ by one day, not by two minutes.
    val diff = dayMidnight(ms) - dayMidnight(System.currentTimeMillis())
    // Rounding absorbs daylight-saving days of 23 or 25 hours; a 23-hour gap is 0.958 days and
    // rounds to 1, giving "Morgen". Past days and days two or more ahead fall to the formatted
    // date.
    return when (Math.round(diff / 86_400_000.0).toInt()) {
        0 -> L.t("Vandaag")
        1 -> L.t("Morgen")
        else -> SimpleDateFormat("EEEE d MMMM", Locale(L.lang))
            .format(Date(ms))
            .replaceFirstChar { it.uppercase() }
    }
}

/** Geeft een functie die een programma-reminder aan/uit zet en toast toont. */
@Composable
private fun rememberBellToggle(): (ScheduleShow, Int, String) -> Unit {
    val ctx = LocalContext.current
    // Keyed on the context, so the same lambda instance is reused across recompositions until the
    // context changes.
    return remember(ctx) {
        { show: ScheduleShow, stationId: Int, stationName: String ->
            val on = ShowReminders.toggle(ctx, show, stationId, stationName)
            // Reminders gaan met lokale meldingen → meldingen van de app
            // moeten in de telefooninstelling aanstaan, anders hoor je niets.
            val blocked = Build.VERSION.SDK_INT >= 33 &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            // The notification permission is only checked from API 33, where POST_NOTIFICATIONS is
            // a runtime permission. On older versions blocked is false, so turning a reminder on
            // always shows the five-minute message.
            val msg = when {
                on && blocked -> L.t("Herinnering staat aan, maar meldingen voor de app staan uit in je telefoon.")
                on -> L.t("🔔 Je krijgt {0} min van tevoren een melding.", 5)
                else -> L.t("Herinnering uit.")
            }
            Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
        }
    }
}

/** Eén programmaregel: tijden, (optioneel) zender, titel en een belknop zolang het nog niet live is. */
@Composable
fun ShowRow(
    show: ScheduleShow,
    nowSec: Long,
    bellOn: Boolean,
    onBell: () -> Unit,
    showStation: Boolean,
    onClick: (() -> Unit)? = null,
) {
    // Live means start ≤ now < end. With start 1000, end 2000 and now 2000, the show is no longer
    // live and shows its bell again.
    val live = show.startTs <= nowSec && nowSec < show.endTs
    val base = Modifier.fillMaxWidth()
    // Rows become clickable only when onClick is given; the guide passes null for shows without a
    // stationId.
    Row(
        (if (onClick != null) base.clickable(onClick = onClick) else base)
            .padding(start = 16.dp, top = 6.dp, end = 4.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed-width time column keeps titles aligned across rows.
        Column(Modifier.width(58.dp)) {
            Text(
                formatHourMinute(show.startTs),
                color = if (live) StColors.live else StColors.tealLight,
                fontWeight = FontWeight.Bold,
            )
            Text(
                formatHourMinute(show.endTs),
                color = StColors.muted,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // Station logo and name are shown only in the mixed guide; the per-station section passes
        // false.
        if (showStation) {
            StationLogo(show.logoUrl, show.stationName ?: "?", 40.dp)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (live) {
                    Pill(L.t("NU"), StColors.live, StColors.live.copy(alpha = 0.14f))
                    Spacer(Modifier.width(6.dp))
                }
                Text(
                    show.title,
                    Modifier.marquee(),
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Joins the optional station name and host with " · ". When both are absent the string
            // is empty and the subtitle line is skipped.
            val sub = listOfNotNull(
                if (showStation) show.stationName else null,
                show.host?.let { L.t("met {0}", it) },
            ).joinToString(" · ")
            if (sub.isNotBlank()) {
                Text(
                    sub,
                    Modifier.marquee(),
                    color = StColors.muted,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Descriptions appear only in the single-station view, where rows have room without
            // the logo.
            if (!showStation) {
                show.description?.let {
                    Text(
                        it,
                        color = StColors.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // The bell is offered only for shows that are not live.
        if (!live) {
            IconButton(onClick = onBell) {
                Icon(
                    if (bellOn) Icons.Filled.Notifications else Icons.Outlined.NotificationsNone,
                    L.t("Herinner me"),
                    tint = if (bellOn) StColors.gold else StColors.muted,
                )
            }
        } else {
            // ruimte van de belknop vrijhouden zodat de regels uitgelijnd blijven
            Spacer(Modifier.width(48.dp))
        }
    }
}

/**
 * Fire-and-forget loader shared by first load, retry and pull-to-refresh; state is passed in as
 * MutableState so the composable's remembered holders are written directly.
 */
internal fun loadGuide(scope: CoroutineScope, loading: MutableState<Boolean>, vm: MainViewModel, items: MutableState<List<ScheduleShow>?>, error: MutableState<String?>) {
    // Set before launching, so the skeleton or refresh indicator appears at once.
    loading.value = true
    scope.launch {
        // On failure items keeps its previous value, so a refresh error leaves the old list on
        // screen; only the error text changes.
        runCatching { vm.api.guide() }
            .onSuccess { items.value = it.items; error.value = null }
            .onFailure { error.value = L.t("Kan de gids niet laden. Controleer je internetverbinding.") }
        // Reset after either outcome, because runCatching catches the exception.
        loading.value = false
    }
}

/** Programmagids: wat er nu en hierna op de zenders speelt. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GuideScreen(vm: MainViewModel, onOpen: (Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val bellIds by ShowReminders.ids.collectAsStateWithLifecycle()
    val items = remember { mutableStateOf<List<ScheduleShow>?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val onlyFavs = remember { mutableStateOf(false) }
    val onlyBells = remember { mutableStateOf(false) }
    // Held in state so that updating it recomposes the lists and moves shows between now, upcoming
    // and hidden.
    val nowSec = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    val toggleBell = rememberBellToggle()

    // Keyed on Unit, so this runs once per entry into composition. The endless loop ends when the
    // effect is cancelled as the screen leaves.
    LaunchedEffect(Unit) {
        ShowReminders.load(ctx)
        // Uses the remembered scope, not the effect's, so the fetch is not tied to the polling
        // loop.
        loadGuide(scope, loading, vm, items, error)
        // iedere 30 s de "nu"-tijd verversen zodat 'LIVE'-programma's bijspringen
        while (true) { delay(30_000); nowSec.longValue = System.currentTimeMillis() / 1000 }
    }

    // Favourites and reminder filters apply only while their chip is on; a show with a null
    // stationId is never in favorites, so it drops out when favourites are filtered.
    val shows = (items.value ?: emptyList())
        .filter { it.endTs > nowSec.longValue }   // verbergt automatisch alles wat voorbij is
        .filterNot { onlyFavs.value && it.stationId !in favorites }
        .filterNot { onlyBells.value && it.id !in bellIds }
    // Because ended shows are already removed, current and upcoming together hold every remaining
    // show.
    val current = shows.filter { it.startTs <= nowSec.longValue }
    val upcoming = shows.filter { it.startTs > nowSec.longValue }

    // Trek-om-te-vernieuwen: ververst de programmagids direct
    PullToRefreshBox(
        isRefreshing = loading.value && items.value != null,
        onRefresh = { loadGuide(scope, loading, vm, items, error) },
        modifier = Modifier.fillMaxSize(),
    ) {
    // The refresh indicator only spins when a list already exists; the first load shows
    // ScheduleSkeleton instead.
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Row(Modifier.padding(12.dp), Arrangement.spacedBy(8.dp)) {
                FilterChip(onlyFavs.value, { onlyFavs.value = !onlyFavs.value }, L.t("♥ Favorieten"))
                FilterChip(onlyBells.value, { onlyBells.value = !onlyBells.value }, L.t("🔔 Herinneringen"))
            }
        }

        when {
            // Order matters: skeleton on first load, then the error banner only while nothing has
            // ever loaded, then the empty message, whose wording depends on which filter is
            // active.
            items.value == null && loading.value -> item { ScheduleSkeleton() }
            items.value == null && error.value != null -> item {
                OfflineBanner(error.value, onRetry = { loadGuide(scope, loading, vm, items, error) },
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp))
            }
            shows.isEmpty() -> item {
                Text(
                    if (onlyBells.value) L.t("Je hebt nog geen herinneringen gezet. Tik op 🔔 bij een programma." )
                    else if (onlyFavs.value) L.t("Je hebt nog geen favorieten. Markeer stations met ♡ in de zenderlijst.")
                    else L.t("Hier vind je voortaan wat er nu en hierna op je favoriete zenders speelt."),
                    modifier = Modifier.padding(20.dp), color = StColors.muted,
                )
            }
            else -> {
                if (current.isNotEmpty()) {
                    item { GuideSectionTitle(L.t("Nu op de radio")) }
                    // The "n" and "l" prefixes keep live and upcoming keys apart, and startTs
                    // separates repeats of the same show id.
                    items(current.size, key = { "n${current[it].id}_${current[it].startTs}" }) { i ->
                        val show = current[i]
                        ShowRow(show, nowSec.longValue, show.id in bellIds,
                            { toggleBell(show, show.stationId ?: 0, show.stationName ?: "") },
                            true, show.stationId?.let { { onOpen(it) } })
                    }
                }
                // Tracks the previous row's label, so a header is inserted whenever the label
                // changes; this relies on the list order keeping each day's shows together.
                var lastDay = ""
                upcoming.forEach { l ->
                    val day = dayLabel(l.startTs)
                    if (day != lastDay) { lastDay = day; item(key = "d$day") { GuideSectionTitle(day) } }
                    item(key = "l${l.id}_${l.startTs}") {
                        ShowRow(l, nowSec.longValue, l.id in bellIds,
                            { toggleBell(l, l.stationId ?: 0, l.stationName ?: "") },
                            true, l.stationId?.let { { onOpen(it) } })
                    }
                }
            }
        }
        item { }
    }
    }
}

@Composable
internal fun GuideSectionTitle(text: String) {
    Text(
        text,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 4.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
    )
}

/* ---------- Programmering voor één zender (op het zenderscherm) ---------- */

@Composable
fun StationScheduleSection(vm: MainViewModel, stationId: Int, stationName: String) {
    val ctx = LocalContext.current
    val bellIds by ShowReminders.ids.collectAsStateWithLifecycle()
    // Keyed on stationId, so switching station clears the old schedule and collapses the list.
    val shows = remember(stationId) { mutableStateOf<List<ScheduleShow>?>(null) }
    val expanded = remember(stationId) { mutableStateOf(false) }

    LaunchedEffect(stationId) {
        ShowReminders.load(ctx)
        // Any API failure becomes null, which shows as an empty list and hides the block.
        shows.value = runCatching { vm.api.schedule(stationId).shows }.getOrNull()
        // Failures here are ignored, so the schedule still shows when syncing fails.
        runCatching { ShowReminders.refreshFromServer(ctx, stationId) } // gesynchroniseerde reminders ontdekken
    }

    // Plain value, not state: it only moves when something else triggers recomposition.
    val nowSec = System.currentTimeMillis() / 1000
    val toggleBell = rememberBellToggle()
    val upcoming = shows.value.orEmpty().filter { it.endTs > nowSec }
    // Geen programmering beschikbaar? Dan verbergen we het blok volledig.
    if (upcoming.isEmpty()) return

    // Collapsed view shows the first 6 upcoming shows; with 9 upcoming, 6 show and the button
    // offers all 9.
    val visible = if (expanded.value) upcoming else upcoming.take(6)

    Column {
        Text(
            L.t("📅 Programmering"),
            modifier = Modifier.padding(start = 20.dp, top = 24.dp, bottom = 4.dp),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium,
        )
        // Same day-header grouping as the guide, but inline in a Column, so no keys are needed.
        var lastDay = ""
        visible.forEach { l ->
            val day = dayLabel(l.startTs)
            if (day != lastDay) {
                lastDay = day
                Text(day, modifier = Modifier.padding(start = 20.dp, top = 10.dp),
                    color = StColors.muted, style = MaterialTheme.typography.labelMedium)
            }
            ShowRow(l, nowSec, l.id in bellIds, { toggleBell(l, stationId, stationName) }, false)
        }
        // The toggle appears only when there is more than the collapsed six to show.
        if (upcoming.size > 6) {
            TextButton(onClick = { expanded.value = !expanded.value }, modifier = Modifier.padding(start = 8.dp)) {
                Text(if (expanded.value) L.t("Minder tonen") else L.t("Hele week tonen ({0})", upcoming.size))
            }
        }
    }
}
