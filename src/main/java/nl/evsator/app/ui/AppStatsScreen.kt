/*
 * Shows a statistics screen built from one JSON object fetched with `vm.api.appStats()`. The
 * object is refetched every 30 seconds, and the top bar's reload button restarts that cycle. The
 * small `s`, `i` and `arr` readers turn loosely typed fields into a nullable string, an int
 * defaulting to 0, or a list of objects, so missing or malformed fields show as blanks and zeros
 * rather than failing. The screen shows a spinner until the first response and an error text
 * unless `ok` is "true". Otherwise it builds one lazy list: totals cards, per-day bars, tab chips,
 * then the rows for the chosen tab, rendered by the helper composables at the end of the file.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

/**
 * Returns the field's raw text, or null when the key is absent or the value is an object or array.
 * A JSON null is a JsonPrimitive whose content is "null", so it maps to null here; so does the
 * string "null".
 */
internal fun JsonObject.s(k: String): String? {
    val p = (get(k) as? JsonPrimitive) ?: return null
    return if (p.content == "null") null else p.content
}

/**
 * Gives 0 for a missing key, a non-primitive value, or text that is not a whole number. So "12"
 * gives 12, while "3.5" or "abc" give 0.
 */
internal fun JsonObject.i(k: String): Int =
    (get(k) as? JsonPrimitive)?.content?.toIntOrNull() ?: 0

/**
 * Keeps only the object elements of the array and silently drops numbers, strings and nested
 * arrays. A missing key or a non-array value gives an empty list.
 */
internal fun JsonObject.arr(k: String): List<JsonObject> =
    (get(k) as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppStatsScreen(vm: MainViewModel, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Null means no response has arrived yet and drives the spinner branch below.
    var data by remember { mutableStateOf<JsonObject?>(null) }
    // A counter used only as the effect key. Bumping it cancels the running poll loop and starts a
    // new one, which fetches at once instead of waiting out the 30 s delay.
    var reload by remember { mutableIntStateOf(0) }
    var tab by remember { mutableIntStateOf(0) }   // 0=activiteit 1=installs 2=apparaten 3=downloads

    // Fetches first and then sleeps, so each restart shows fresh data immediately. The loop lives
    // as long as this composition and is cancelled when the screen leaves or the key changes.
    LaunchedEffect(reload) {
        while (true) { data = vm.api.appStats(); delay(30_000) }
    }

    Column(Modifier.fillMaxSize().background(StColors.bg)) {
        TopAppBar(
            title = { appStatsTitle() },
            navigationIcon = { IconButton(onClick = onBack) { backIcon() } },
            actions = { IconButton(onClick = { reload++ }) { reloadIcon() } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg),
        )
        // The delegated `var` cannot be smart-cast, so a local `val` lets the branches below treat
        // it as non-null.
        val d = data
        when {
            d == null -> Box(Modifier.fillMaxSize(), Alignment.Center) { CircularProgressIndicator() }
            // Compares content text, so both a JSON boolean true and the string "true" pass. The
            // server's `error` text is preferred over the fallback message.
            d.s("ok") != "true" -> Text(
                d.s("error") ?: L.t("Kan het overzicht niet laden."),
                Modifier.padding(16.dp), color = StColors.down)
            else -> {
                // A missing or non-object `totals` becomes an empty object, so every counter then
                // reads 0 and the live line is hidden.
                val totals = d["totals"] as? JsonObject ?: JsonObject(emptyMap())
                LazyColumn(contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)) {

                    item {
                        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Stat(totals.i("users").toString(), L.t("luisteraars"), L.t("vandaag {0}", totals.i("active_today")), Modifier.weight(1f))
                            // The third line appears only when `live_cameras` is present and not
                            // null. Its value is shown as raw text, not parsed as a number.
                            Stat(totals.i("est_listeners").toString(), L.t("geschat nú"), totals.s("live_cameras")?.let { "\uD83D\uDD34 " + L.t("{0} live", it) }, Modifier.weight(1f))
                            Stat(totals.i("plays_24h").toString(), L.t("plays 24u"), L.t("{0} totaal", totals.i("plays_total")), Modifier.weight(1f))
                        }
                    }

                    // An empty `days` array yields an empty item rather than an empty chart card.
                    item {
                        val days = d.arr("days")
                        if (days.isNotEmpty()) DayBars(days)
                    }

                    item {
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            // The chip's index is the value stored in `tab`, so this list's order
                            // must match the branches of the `when (tab)` below.
                            listOf(L.t("Activiteit"), L.t("Gebruikers"), L.t("Apparaten & favorieten"), L.t("Downloads")).forEachIndexed { i, label ->
                                FilterChip(selected = tab == i, onClick = { tab = i },
                                    label = { Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis) })
                            }
                        }
                    }

                    // These items are appended after the shared header items, so switching tabs
                    // only changes the tail of the list. Any value other than 0, 1 or 2 falls to
                    // the downloads branch.
                    when (tab) {
                        0 -> {
                            val events = d.arr("events")
                            // The placeholder is added only when the list is empty; `items` over
                            // an empty list then adds nothing.
                            if (events.isEmpty()) item { Muted(L.t("Nog geen events ontvangen.")) }
                            items(events) { e -> EventRow(e) }
                        }
                        1 -> {
                            val installs = d.arr("installs")
                            items(installs) { i -> InstallRow(i) }
                        }
                        2 -> {
                            // Three headed sections follow one after another: station favourites,
                            // app versions and device models. Each row pairs a name with the count
                            // from its `n` field.
                            item { Text(L.t("Top zenders (favorieten)"), fontWeight = FontWeight.SemiBold) }
                            val stations = d.arr("top_stations")
                            items(stations) { st ->
                                RowKV(st.s("code") ?: "", L.t("{0} fav.", st.i("n")))
                            }
                            item { Text(L.t("App-versies"), fontWeight = FontWeight.SemiBold) }
                            val versions = d.arr("versions")
                            items(versions) { v -> RowKV("v" + (v.s("v") ?: ""), L.t("{0} installs", v.i("n"))) }
                            item { Text(L.t("Apparaten"), fontWeight = FontWeight.SemiBold) }
                            val devices = d.arr("devices")
                            items(devices) { dv -> RowKV(dv.s("model") ?: "?", L.t("{0} installs", dv.i("n"))) }
                        }
                        else -> {
                            // The download card is always shown first in this tab, even when no
                            // downloads have been recorded.
                            item {
                                Card {
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Text(L.t("App-download"), fontWeight = FontWeight.SemiBold,
                                            modifier = Modifier.weight(1f))
                                        // Builds the same address shown below from `baseUrl`, so
                                        // the button and the visible text always match.
                                        Button(onClick = { ctx.openUrl("${vm.api.baseUrl}/app/download") }) {
                                            Text("zet in browser")
                                        }
                                    }
                                    Spacer(Modifier.height(6.dp))
                                    Muted("zet deze URL in elke browser = download/update via één klik")
                                    Text("${vm.api.baseUrl}/app/download", color = StColors.tealLight,
                                        style = MaterialTheme.typography.bodySmall, maxLines = 1,
                                        overflow = TextOverflow.Ellipsis)
                                }
                            }
                            val downloads = d.arr("downloads")
                            if (downloads.isEmpty()) item { Muted(L.t("Nog geen download gemeten. Na het instellen van de link komt hier elke keer iemand de app ophaalt een herkomst-regel.")) }
                            items(downloads) { dl ->
                                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                    .background(StColors.surface).padding(10.dp),
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Row(verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                            // An unknown country shows "??" and an unknown city
                                            // leaves that part blank.
                                            Text((dl.s("country") ?: "??") + "  " +
                                                 (dl.s("city") ?: ""),
                                                 fontWeight = FontWeight.SemiBold, maxLines = 1,
                                                 overflow = TextOverflow.Ellipsis)
                                            Chip(dl.s("kind") ?: "")
                                        }
                                        Text((dl.s("org") ?: "") + "  ·  " + (dl.s("ip") ?: ""),
                                            color = StColors.muted, style = MaterialTheme.typography.bodySmall,
                                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        // The first 16 characters of an ISO-style timestamp, with
                                        // 'T' turned into a space, leave the date plus hours and
                                        // minutes, dropping seconds and zone.
                                        Text("v" + (dl.s("v") ?: "?") + "  ·  " +
                                             (dl.s("model") ?: "") + "  ·  " +
                                             ((dl.s("at") ?: "").take(16)
                                                 .replace("T", " ")),
                                             color = StColors.tealLight, style = MaterialTheme.typography.bodySmall)
                                    }
                                }
                            }
                        }
                    }

                    // Bottom spacing after the last row of every tab.
                    item { Spacer(Modifier.height(24.dp)) }
                }
            }
        }
    }
}

/**
 * A rounded tile with a big value, a caption, and an optional third line that is left out when
 * `extra` is null. Callers pass a weight modifier so the tiles share a row equally.
 */
@Composable
internal fun Stat(v: String, sub: String, extra: String?, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(14.dp)).background(StColors.surface).padding(12.dp)) {
        Text(v, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.headlineSmall)
        Text(sub, style = MaterialTheme.typography.bodySmall)
        if (extra != null)
            Text(extra, color = StColors.tealLight, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Gives arbitrary content the same rounded surface background and padding used by the other rows
 * on this screen.
 */
@Composable
internal fun Card(content: @Composable () -> Unit) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(StColors.surface).padding(10.dp)) {
        content()
    }
}

@Composable
internal fun Muted(t: String) = Text(t, color = StColors.muted, style = MaterialTheme.typography.bodySmall)

/**
 * The key takes all remaining width, so the value is always pushed to the right edge and the key
 * gets whatever space is left.
 */
@Composable
internal fun RowKV(k: String, v: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(k, modifier = Modifier.weight(1f).marquee(), overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(v, color = StColors.tealLight, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one event as a coloured stripe plus text lines. The stripe colour depends on the `ev`
 * kind; `login` and `dj_login` share a colour, and unknown kinds use the high surface colour.
 */
@Composable
private fun EventRow(e: JsonObject) {
    val ev = e.s("ev") ?: ""
    val color = when (ev) {
        "play" -> StColors.teal
        "login" -> Color(0xFF7C3AED)
        "dj_login" -> Color(0xFF7C3AED)
        "cam_start" -> Color(0xFFDC2626)
        "install" -> Color(0xFF16A34A)
        else -> StColors.surfaceHigh
    }
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
        .background(StColors.surface).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(4.dp).height(36.dp).clip(RoundedCornerShape(2.dp)).background(color))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // Without a `who` name, the row falls back to a numbered listener label built from the
            // `dev` field. The label after the dot falls back to the raw event kind.
            val who = e.s("who") ?: L.t("Luisteraar #{0}", e.s("dev"))
            Text(who + " · " + (e.s("label") ?: ev),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.marquee())
            // Missing fields are dropped before joining, so the separator appears only when both
            // are present. When both are missing the detail line is skipped.
            val detail = listOfNotNull(e.s("station"), e.s("info"))
                .joinToString(" · ")
            if (detail.isNotBlank())
                Text(detail, color = StColors.tealLight,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            // On an ISO-style `at` value, characters 5 to 15 cut off the year and dash and leave
            // month-day plus hours and minutes.
            Muted((e.s("at")?.substring(5, 16) ?: "") + " · " +
                  (e.s("model") ?: "?") + " · v" + (e.s("v") ?: "?"))
        }
    }
}

/**
 * Draws one bottom-aligned bar per entry, with the count above each bar and the last two
 * characters of its `d` value below.
 */
@Composable
internal fun DayBars(days: List<JsonObject>) {
    // `maxOf` throws on an empty list, so this guard must stay ahead of it.
    if (days.isEmpty()) return
    // The floor of 1 keeps the division below defined when every count is 0.
    val max = days.maxOf { it.i("n") }.coerceAtLeast(1)
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
        .background(StColors.surface).padding(12.dp)) {
        Text(L.t("Gebruikers per dag"), fontWeight = FontWeight.SemiBold)
        Row(Modifier.fillMaxWidth().height(80.dp).padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Bottom) {
            for (d in days) {
                Column(Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(d.i("n").toString(), color = StColors.muted,
                        style = MaterialTheme.typography.labelSmall)
                    // Bars scale so the largest count is 50 dp tall, with a floor of 3 dp. With a
                    // max of 20, a count of 5 gives 12.5 dp, and a count of 0 still gives a 3 dp
                    // stub.
                    Box(Modifier.fillMaxWidth()
                        .height((d.i("n") * 50f / max).coerceAtLeast(3f).dp)
                        .clip(RoundedCornerShape(3.dp)).background(StColors.teal))
                    Text((d.s("d") ?: "").takeLast(2), color = StColors.muted,
                        style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
