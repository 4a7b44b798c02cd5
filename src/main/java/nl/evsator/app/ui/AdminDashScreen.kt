/*
 * Shows an admin dashboard with three tabs, an overview, a crash list and a broadcast push form.
 * Each pane loads a JsonObject from vm.api.adminApp by action name and reads it through the str,
 * num and list helpers, which treat a missing or mistyped field as null or empty. The overview
 * combines server counts with the live station list from vm.stations. The crash pane toggles a
 * crash's done flag and reloads the list. The push pane sends only after a confirm dialog, then
 * refreshes the dashboard counts.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

// A JSON null (content "null") counts as absent.
private fun JsonObject.str(k: String): String? = (get(k) as? JsonPrimitive)?.content?.takeIf { it != "null" }
/**
 * Reads the primitive's content as an Int, so a quoted "12" also parses, while "3.5", text or a
 * JSON null gives null.
 */
private fun JsonObject.num(k: String): Int? = (get(k) as? JsonPrimitive)?.content?.toIntOrNull()
/**
 * A missing key or a non-array gives an empty list, and array elements that are not objects are
 * dropped.
 */
private fun JsonObject.list(k: String): List<JsonObject> =
    (get(k) as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

/**
 * TopAppBar is experimental in Material 3, hence the opt-in; onOpenStation receives a station id
 * from either overview list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdminDashScreen(vm: MainViewModel, onBack: () -> Unit, onOpenStation: (Int) -> Unit) {
    // Held with remember, not rememberSaveable, so the chosen tab goes back to 0 whenever this
    // state is recreated.
    var tab by remember { mutableIntStateOf(0) }
    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(L.t("Dashboard")) },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = L.t("Terug"),
                    )
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg),
        )
        TabRow(selectedTabIndex = tab, containerColor = StColors.bg) {
            // The order of these labels must match the indices in the when below: 0 overview, 1
            // crashes, anything else push.
            listOf(
                L.t("Overzicht"),
                L.t("Crashes"),
                L.t("📣 Push"),
            ).forEachIndexed { i, label ->
                Tab(
                    selected = tab == i,
                    onClick = { tab = i },
                    text = { Text(label) },
                )
            }
        }
        // Only the selected pane is in composition, so leaving a tab discards its remembered data,
        // and coming back runs its LaunchedEffect again and refetches.
        when (tab) {
            0 -> OverviewPane(vm, onOpenStation)
            1 -> CrashesPane(vm)
            else -> PushPane(vm)
        }
    }
}

/**
 * A stat card with an icon and label line, a large value and an optional hint; warn swaps the
 * normal card colour for a fixed warning colour.
 */
@Composable
private fun Tile(icon: String, label: String, value: String, hint: String? = null, warn: Boolean = false, modifier: Modifier = Modifier) {
    Column(
        modifier
            .background(
                if (warn) Color(0x33EF4444) else cardColor(),
                RoundedCornerShape(14.dp),
            )
            .padding(12.dp),
    ) {
        // Kept to one line with an ellipsis because several tiles share a row's width by weight.
        Text(
            "$icon $label",
            style = MaterialTheme.typography.labelMedium,
            color = StColors.muted,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(value, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        if (hint != null) Text(hint, style = MaterialTheme.typography.labelSmall, color = StColors.muted)
    }
}

@Composable
private fun OverviewPane(vm: MainViewModel, onOpenStation: (Int) -> Unit) {
    // Null means the dashboard has not arrived yet and drives the loading text.
    var d by remember { mutableStateOf<JsonObject?>(null) }
    // Keyed on Unit, so it fetches once each time this pane enters composition.
    LaunchedEffect(Unit) {
        d = vm.api.adminApp("dashboard")
    }
    // Collected with lifecycle awareness, so the live and listener tiles follow the station list
    // while the server numbers stay from the single fetch.
    val stations by vm.stations.collectAsStateWithLifecycle()
    // Copied into a local val because a delegated var cannot be smart-cast to non-null in the
    // branches below.
    val dash = d
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        if (dash == null) {
            Text(L.t("Laden…"), color = StColors.muted)
        } else if (dash.str("ok") != "true") {
            Text(
                dash.str("error") ?: L.t("Niet gelukt."),
                color = StColors.down
            )
        } else {
            // These three numbers come from the local station list, not from the dashboard
            // response.
            val all = stations.all
            val live = all.count { it.isOnline }
            // Stations with no listener count add 0; for counts 5, null and 3 the tile shows 8.
            val listeners = all.sumOf { it.listeners ?: 0 }

            // Number from the dashboard, or a dash when missing.
            fun v(k: String) = dash.num(k)?.toString() ?: "–"

            Text(L.t("Nu"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // For example, 3 online out of 5 stations reads "3/5".
                Tile("📻", L.t("Live"), "$live/${all.size}", L.t("stations"), modifier = Modifier.weight(1f))
                Tile("🎧", L.t("Luisteraars"), listeners.toString(), modifier = Modifier.weight(1f))
                Tile(
                    "🎵",
                    L.t("Verzoekjes"),
                    v("requests_today"),
                    L.t("vandaag"),
                    modifier = Modifier.weight(1f),
                )
            }

            Spacer(Modifier.height(16.dp))
            Text(L.t("Laatste 7 dagen"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The hint fills the "{0}" placeholder with the total, or a dash when the total is
                // missing.
                Tile(
                    "👤",
                    L.t("Nieuwe klanten"),
                    v("users_new7"),
                    L.t("totaal {0}", v("users_total")),
                    modifier = Modifier.weight(1f),
                )
                Tile(
                    "📡",
                    L.t("Nieuwe stations"),
                    v("stations_new7"),
                    L.t("totaal {0}", v("stations_total")),
                    modifier = Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Tile(
                    "🎧",
                    L.t("Luisteraarsaccounts"),
                    v("listeners_new7"),
                    L.t("totaal {0}", v("listeners_acc")),
                    modifier = Modifier.weight(1f),
                )
                Tile("📱", L.t("Telefoons met meldingen"), v("push_devices"), modifier = Modifier.weight(1f))
            }

            Spacer(Modifier.height(16.dp))
            Text(L.t("Aandacht nodig"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Warns only on a count above zero; a missing count shows a dash and no warning,
                // because it is treated as 0.
                Tile("✉️", L.t("Open contactberichten"), v("contact_open"), warn = (dash.num("contact_open") ?: 0) > 0, modifier = Modifier.weight(1f))
                Tile("🚩", L.t("Gemelde gastenboekberichten"), v("gb_reports7"), warn = (dash.num("gb_reports7") ?: 0) > 0, modifier = Modifier.weight(1f))
            }
            Spacer(Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The tile warns on any crash in the period, and its hint counts distinct kinds
                // from crash_kinds7.
                Tile(
                    "💥",
                    L.t("App-crashes"),
                    v("crashes7"),
                    L.t("{0} soorten", v("crash_kinds7")),
                    warn = (dash.num("crashes7") ?: 0) > 0,
                    modifier = Modifier.weight(1f),
                )
                Tile("✉️", L.t("Onbevestigde e-mails"), v("users_unverified"), L.t("30 dagen"), modifier = Modifier.weight(1f))
            }

            // The section is skipped entirely when the server sends no new_stations array or an
            // empty one.
            val newStations = dash.list("new_stations")
            if (newStations.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    L.t("🆕 Nieuwe stations"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                for (s in newStations) {
                    // A missing or non-numeric id becomes 0, which disables the click below so
                    // onOpenStation never gets 0.
                    val id = s.num("id") ?: 0
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable(enabled = id > 0) { onOpenStation(id) }
                            .padding(vertical = 6.dp),
                    ) {
                        Text(
                            s.str("name") ?: "",
                            Modifier.weight(1f),
                            fontWeight = FontWeight.SemiBold
                        )
                        // The first ten characters are kept, which for an ISO-style timestamp is
                        // its date part.
                        Text(
                            s.str("created_at")?.take(10) ?: "",
                            color = StColors.muted,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }

            // The ten most-voted stations that are offline.
            val offline = all.filter { !it.isOnline }.sortedByDescending { it.votes }.take(10)
            // The header counts every offline station while at most ten rows follow; with 25
            // offline it shows 25 above ten rows.
            if (offline.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Text(
                    L.t("🔴 Offline stations ({0})", all.count { !it.isOnline }),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                for (c in offline) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { onOpenStation(c.id) }
                            .padding(vertical = 6.dp),
                    ) {
                        Text(
                            c.name,
                            Modifier.weight(1f),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        Text(
                            L.t("Bekijken"),
                            color = StColors.tealLight,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun CrashesPane(vm: MainViewModel) {
    // Holds the last crash response; it stays at its old value while a reload runs, so the list
    // does not flash back to the loading text.
    var d by remember { mutableStateOf<JsonObject?>(null) }
    // Bumped to load the crash list again.
    var ven by remember { mutableIntStateOf(0) }
    // The crash object whose details dialog is open; null hides the dialog.
    var open by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    // Keyed on ven, so bumping it cancels any running load and fetches again.
    LaunchedEffect(ven) { d = vm.api.adminApp("crashes") }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(
            L.t("Als de app bij iemand vastloopt, komt de foutmelding hier (bij de volgende keer openen). Geen persoonsgegevens."),
            color = StColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(10.dp))
        // Null both while loading and when the response has no crashes array; isNullOrEmpty below
        // handles both.
        val crashes = d?.list("crashes")
        if (d == null) {
            Text(L.t("Laden…"), color = StColors.muted)
        } else if (crashes.isNullOrEmpty()) {
            Text(L.t("🎉 Geen crashes in de afgelopen 30 dagen."))
        } else {
            for (c in crashes) {
                // Done entries are dimmed but stay in the list.
                val done = c.str("done") == "true"
                // Clickable sits after the background and before the inner padding, so the whole
                // card is the tap target; the outer vertical padding makes the gap between cards.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 4.dp)
                        .background(
                            if (done) Color.White.copy(alpha = 0.03f) else cardColor(),
                            RoundedCornerShape(12.dp),
                        )
                        .clickable { open = c }
                        .padding(12.dp)) {
                    Text(
                        c.str("title") ?: "",
                        fontWeight = FontWeight.SemiBold,
                        color = if (done) StColors.muted else Color.White,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // A missing hit count reads as 1, and last_at is cut to sixteen characters; "
                    // · opgelost" is appended for done entries.
                    Text(
                        L.t(
                            "{0}× · versie {1} · laatst {2}",
                            c.num("hits") ?: 1,
                            c.str("version") ?: "",
                            c.str("last_at")?.take(16) ?: "",
                        ) + (if (done) " · " + L.t("opgelost") else ""),
                        color = StColors.muted,
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
        }
    }

    // Holds a snapshot of the tapped object, so its done flag is the one from the last load, not
    // from the server now.
    open?.let { c ->
        AlertDialog(
            onDismissRequest = { open = null },
            confirmButton = {
                val done = c.str("done") == "true"
                TextButton({
                    // Sends the opposite flag, "0" to reopen or "1" to mark done, with a missing
                    // id sent as an empty string. The response is ignored: the dialog closes and
                    // ven++ reloads the list so it shows the server's current state.
                    scope.launch {
                        vm.api.adminApp(
                            "crashes",
                            mapOf("id" to (c.str("id") ?: ""), "done" to if (done) "0" else "1")
                        )
                        open = null
                        ven++
                    }
                }) { Text(if (done) L.t("Heropenen") else L.t("Opgelost")) }
            },
            dismissButton = {
                TextButton({
                    open = null
                }) { Text(L.t("Sluiten")) }
            },
            title = {
                Text(
                    c.str("title") ?: "",
                    maxLines = 3
                )
            },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    // Missing parts are dropped before joining; with only android "14" the line is
                    // "Android 14", and with neither it is empty.
                    Text(
                        listOfNotNull(c.str("device"), c.str("android")?.let { "Android $it" })
                            .joinToString(" · "),
                        color = StColors.muted,
                        style = MaterialTheme.typography.labelSmall
                    )
                    // Monospace keeps the stack trace's indentation lined up, and the dialog body
                    // scrolls for long traces.
                    Text(
                        c.str("trace") ?: "", style = MaterialTheme.typography.labelSmall,
                        fontFamily = FontFamily.Monospace
                    )
                }
            },
        )
    }
}

@Composable
private fun PushPane(vm: MainViewModel) {
    // Title and text live only in this pane's remember, so switching tabs throws a draft away.
    var title by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf(false) }
    // True from the moment a send is confirmed until adminApp returns; it keeps the send button
    // disabled.
    var sending by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }
    var info by remember { mutableStateOf<JsonObject?>(null) }
    val scope = rememberCoroutineScope()
    // The dashboard is fetched here only for push_devices and push_left.
    LaunchedEffect(Unit) { info = vm.api.adminApp("dashboard") }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp)
    ) {
        Text(
            L.t("📣 Bericht naar alle app-gebruikers"),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
        )
        // Shows "…" until the dashboard arrives, or when it has no push_devices.
        val ac = info?.num("push_devices")?.toString() ?: "…"
        Text(
            L.t("Komt als melding op alle telefoons met meldingen aan ({0}). Maximaal 3 per 24 uur, gebruik het spaarzaam.", ac),
            color = StColors.muted,
            style = MaterialTheme.typography.bodySmall,
        )

        OutlinedTextField(
            title,
            {
                // take(60) truncates typed or pasted input to 60 characters instead of rejecting
                // it.
                title = it.take(60)
            },
            label = { Text(L.t("Titel (optioneel)")) },
            singleLine = true,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 10.dp)
        )
        // Capped at 220 characters in the same way, which the counter below reflects.
        OutlinedTextField(
            text, { text = it.take(220) }, label = { Text(L.t("Bericht (max 220 tekens)")) },
            minLines = 3,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 6.dp)
        )
        // Shows the live length, reaching "220/220" at the cap.
        Text(
            "${text.length}/220",
            color = StColors.muted,
            style = MaterialTheme.typography.labelSmall
        )

        Spacer(Modifier.height(8.dp))
        // Only opens the confirm dialog; it is enabled when the body is not blank and no send is
        // running, and the title may stay empty.
        Button(
            {
                confirm = true
            },
            enabled = !sending && text.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
        ) { Text(L.t("Verstuur naar alle gebruikers")) }

        // The remaining-sends line appears only when the dashboard has a numeric push_left.
        info?.num("push_left")?.let { left ->
            Text(
                L.t("Vandaag nog {0} keer mogelijk.", left),
                color = StColors.muted,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.padding(top = 6.dp)
            )
        }
        // Holds the last success or error message until the next send replaces it.
        result?.let { Text(it, modifier = Modifier.padding(top = 10.dp)) }
    }

    // Shown while confirm is true; both buttons and dismissal clear it.
    if (confirm) {
        // A blank title is previewed as "EvsaTor", but the title is still sent as typed.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text(L.t("Verstuur bericht naar alle gebruikers?")) },
            text = {
                Text(
                    (if (title.isBlank()) "EvsaTor" else title) + "\n\n" + text
                )
            },
            confirmButton = {
                TextButton({
                    // Both flags change before the coroutine starts, so the dialog closes and the
                    // button is disabled at once, which blocks a second send.
                    sending = true; confirm = false
                    scope.launch {
                        // Title and body go out exactly as typed, including a blank title.
                        val r = vm.api.adminApp("push", mapOf("title" to title, "body" to text))
                        // Cleared on any response, but only when adminApp returns normally.
                        sending = false
                        if (r.str("ok") == "true") {
                            result = L.t("Verzonden naar {0} apparaten.", r.num("sent") ?: 0)
                            // Fields are cleared only on success, so after a failure the same
                            // message can be sent again.
                            text = ""; title = ""
                            // Refetches the dashboard so push_left and the device count show the
                            // state after this send.
                            info = vm.api.adminApp("dashboard")
                        } else {
                            result = r.str("error") ?: L.t("Versturen mislukt.")
                        }
                    }
                }) { Text(L.t("Ja, versturen")) }
            },
            dismissButton = { TextButton({ confirm = false }) { Text(L.t("Annuleer")) } },
        )
    }
}
