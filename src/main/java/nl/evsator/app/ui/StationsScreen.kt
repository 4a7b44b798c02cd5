/*
 * Compose UI for the station overview screen and the cards, chips, titles and banner it is built
 * from. StationsScreen collects every view-model flow, plus the global reminder and camera flows,
 * as lifecycle-aware state. From these it derives the upcoming shows, the grid column count, grid
 * versus list mode and whether the user is just browsing. It then draws an optional admin
 * background and a pull-to-refresh container, and hands the actual list to StationsListContent.
 * The smaller composables hold no state of their own: each draws one Station or the account state
 * and reports taps through its callbacks.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import nl.evsator.app.MainViewModel
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.cam.CamEngine
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

const val CATEGORY_EVSATOR = "__evsator"

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationsScreen(vm: MainViewModel, onOpen: (Int) -> Unit, onOpenPlayer: () -> Unit, onGoLive: () -> Unit = {}) {
    // Each collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED. A
    // new emission on any of these flows recomposes this function and rebuilds the derived values
    // below.
    val state by vm.stations.collectAsStateWithLifecycle()
    val list by vm.visibleStations.collectAsStateWithLifecycle()
    val filters by vm.filters.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val recentIds by vm.recent.collectAsStateWithLifecycle()
    val categories by vm.categories.collectAsStateWithLifecycle()
    val player by vm.player.state.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val guide by vm.guide.collectAsStateWithLifecycle()
    // Reminder ids come from the ShowReminders object rather than the view model, so they are
    // shared with any other screen that reads that flow.
    val reminderIds by ShowReminders.ids.collectAsStateWithLifecycle()
    val songHits by vm.songHits.collectAsStateWithLifecycle()
    val look by vm.appConfig.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    // The Unit key runs this once each time the screen enters composition. Reminders are therefore
    // reloaded only when the screen is re-entered, not on recomposition.
    LaunchedEffect(Unit) { ShowReminders.load(ctx) }

    // Eerstvolgende uitzending per station binnen de komende 3 uur; opnieuw berekend
    // wanneer de gids of de stations-feed ververst, niet per frame.
    val nextShows = remember(guide, state.lastUpdated) {
        // Guide timestamps are compared in seconds, so the current time is divided down from
        // milliseconds. The value is captured when the keys change, so the three-hour window is
        // measured from the last guide or feed refresh, not from the current moment. For example,
        // with now = 10000, a show at 20800 is kept (exactly 3 h ahead), while shows at 20801 or
        // at 10000 itself are dropped.
        val now = System.currentTimeMillis() / 1000
        guide.filter { it.startTs > now && it.startTs - now <= 3 * 3600 }
            .groupBy { it.stationId }.mapValues { (_, v) -> v.minBy { it.startTs } }
    }

    // The screen width in dp drives the column count below and is re-read whenever the
    // configuration changes, for example on rotation.
    val screenWidth = LocalConfiguration.current.screenWidthDp
    // Op smalle schermen mag het thema het aantal rasterkolommen vastleggen; anders
    // ongeveer één kolom per 200dp schermbreedte.
    val gridCols = if (AppLook.gridCols > 0 && screenWidth < 600) AppLook.gridCols else (screenWidth / 200).coerceIn(2, 6)

    // Een expliciete keuze van de gebruiker gaat voor; anders mag het thema raster als standaard zetten.
    val useGrid = if (settings.gridChosen) settings.gridView else (settings.gridView || AppLook.defaultGrid)

    // Bladeren = geen zoekterm, favorieten-, categorie- of live-filter actief.
    val browsing = filters.query.isBlank() && !filters.onlyFavorites && filters.category == null && !filters.onlyLive
    val appBg = look.bgUrl

    Box(Modifier.fillMaxSize()) {
    // Door de beheerder ingestelde achtergrond, met een naar onderen donkerder wordende overvloeiing.
    if (appBg != null) {
        // Opacity is taken as a percentage and clamped before scaling. A setting of 5 becomes
        // 0.10, 150 becomes 1.0 and 60 becomes 0.60, so the image is never fully invisible.
        AsyncImage(model = appBg, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize(), alpha = look.bgOpacity.coerceIn(10, 100) / 100f)
        // The overlay is drawn after the image, so it sits on top. It uses the app background
        // colour at 10% alpha at the top, 30% at 45% of the height and 60% at the bottom.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(0f to StColors.bg.copy(alpha = 0.10f), 0.45f to StColors.bg.copy(alpha = 0.30f), 1f to StColors.bg.copy(alpha = 0.60f))))
    }
    // Trek-omlaag-om-te-verversen. De indicator verschijnt alleen als er al items zijn.
    CompositionLocalProvider(LocalAppBg provides (appBg != null)) {
    // onRefresh only asks the view model to refresh. The spinner follows state.loading, so it
    // stops when the view model clears that flag.
    PullToRefreshBox(
        isRefreshing = state.loading && state.all.isNotEmpty(),
        onRefresh = { vm.refresh() },
        modifier = Modifier.fillMaxSize()
    ) {
        // A new StationsListContent is built on every recomposition and its invoke() runs in its
        // own scope. Values wrapped in rememberUpdatedState are passed as State holders that
        // always return the latest value. Plain values such as browsing, useGrid, gridCols and
        // nextShows are passed as snapshots. Arguments are positional, so their order must match
        // that constructor.
        with(StationsListContent(appBg, rememberUpdatedState(look), rememberUpdatedState(state), vm, onOpenPlayer, browsing, onGoLive,
            rememberUpdatedState(filters), rememberUpdatedState(songHits), onOpen, rememberUpdatedState(player), rememberUpdatedState(favorites),
            rememberUpdatedState(recentIds), useGrid, rememberUpdatedState(categories), rememberUpdatedState(list), gridCols, nextShows,
            rememberUpdatedState(reminderIds), ctx)) { invoke() }
    }
    }
    }
}

/**
 * Een statistiek-blokje (waarde + label) op een gevulde, afgeronde pil.
 */
@Composable
internal fun HeroStat(value: String, label: String, modifier: Modifier = Modifier) {
    // Modifier order matters here. Clipping before background keeps the fill inside the rounded
    // shape, and padding after background puts the space inside the pill.
    Column(modifier.clip(RoundedCornerShape(12.dp))
        .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.06f))
        .padding(vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.titleLarge,
            color = StColors.tealLight, fontWeight = FontWeight.ExtraBold)
        Text(label, style = MaterialTheme.typography.labelSmall, color = StColors.muted)
    }
}

@Composable
fun SectionTitle(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 8.dp)
    )
}

@Composable
private fun LogoRow(
    list: List<Station>,
    selectedId: Int?,
    onSelect: (Station) -> Unit
) {
    // Items are spaced 12dp apart with 16dp of padding at both ends, and only visible logos are
    // composed.
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
            // Lazy keys must be unique within the row, so the list must not hold two stations with
            // the same id. Keys also keep item state attached to the right station when the list
            // is reordered.
            items(list, key = { "l" + it.id }) { station ->
                // Het actieve station krijgt een teal rand.
                val shape = RoundedCornerShape(12.dp)
                StationLogo(
                    station.logoUrl, station.name, 56.dp,
                    Modifier
                        .clip(shape)
                        .border(2.dp, if (station.id == selectedId) StColors.teal else Color.Transparent, shape)
                        .clickable { onSelect(station) }
                )
            }
        }
}

@Composable
internal fun FeaturedCard(station: Station, selected: Boolean, onClick: () -> Unit, onPlay: () -> Unit) {
    // Geselecteerde kaart krijgt een teal rand.
    val borderCol = if (selected) {
        StColors.teal
    } else {
        androidx.compose.ui.graphics.Color.White.copy(alpha = 0.06f)
    }
    // The card has a fixed 168×200dp size, so it is meant for a horizontally scrolling row rather
    // than a grid.
    Box(
        modifier = Modifier
            .width(168.dp)
            .height(200.dp)
            .clip(RoundedCornerShape(18.dp))
            .background(StColors.surfaceHigh)
            .border(1.dp, borderCol, RoundedCornerShape(18.dp))
            .focusGlow()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Volledig kaart-vlak: de hoes (of anders het logo); zonder beide een groot station-logo.
        val art = station.artUrl ?: station.logoUrl
        if (art != null) {
            coil.compose.AsyncImage(model = art, contentDescription = null,
                contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            StationLogo(null, station.name, 168.dp)
        }
        // Box children are stacked in order, so this gradient lies over the artwork and under the
        // text. It stays clear down to 35% of the height, then darkens to 92% black at the bottom.
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                0.35f to Color.Transparent, 1f to Color.Black.copy(alpha = 0.92f))))
        Row(Modifier.align(Alignment.TopStart).padding(8.dp)) {
            // A station with unknown listeners shows 0 here, whereas GridCard hides the pill in
            // that case.
            Pill("🎧 ${station.listeners ?: 0}", Color.White, Color.Black.copy(alpha = 0.55f))
        }
        Column(Modifier.align(Alignment.BottomStart).padding(10.dp).fillMaxWidth()) {
            // Klein logo + scrollende stationsnaam op één regel.
            Row(verticalAlignment = Alignment.CenterVertically) {
                StationLogo(station.logoUrl, station.name, 28.dp)
                Spacer(Modifier.width(6.dp))
                Text(station.name,
                    fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f).marquee())
            }
            Text(station.nowPlaying ?: L.t("Live"),
                style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.8f), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Box(Modifier.align(Alignment.TopEnd).padding(6.dp)) {
            // This button is always drawn in its not-playing state. It is only enabled when the
            // station has a play URL.
            PlayButton(playing = false, buffering = false, enabled = station.playUrl != null, size = 36.dp, onClick = onPlay)
        }
    }
}

@Composable
internal fun GridCard(station: Station, modifier: Modifier, selected: Boolean, playing: Boolean, onClick: () -> Unit, onPlay: () -> Unit) {
    // Compacte tegel; de hele kaart is aanklikbaar. Het geselecteerde station krijgt een teal rand.
    val cardShape = AppLook.cardShape
    val borderCol = if (selected) StColors.teal else Color.White.copy(alpha = 0.05f)
    // The caller's modifier comes first, so the size or padding it sets lies outside the clip,
    // border and click area.
    Box(modifier = modifier
        .clip(cardShape)
        .background(cardColor())
        .border(1.dp, borderCol, cardShape)
        .focusGlow(cardShape)
        .clickable(onClick = onClick),
        contentAlignment = Alignment.TopStart
    ) {
        // Optionele station-sfeer als achtergrond over de hele kaart.
        if (AppLook.gridBg) {
            // matchParentSize gives the backdrop the card's size without letting it take part in
            // measuring the card.
            StationBackdrop(station = station, modifier = Modifier.matchParentSize(), alpha = 0.6f)
        }
        Column(modifier = Modifier.padding(10.dp)) {
            Box {
                // The logo size follows the theme's scale. For example, a logoScale of 1.25 gives
                // 80dp.
                StationLogo(station.logoUrl, station.name, 64.dp * AppLook.logoScale)
                // The online dot and the optional camera badge overlay the logo's top-right and
                // bottom-left corners inside the same Box.
                Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) { LiveDot(station.isOnline) }
                if (station.camLive) {
                    CamBadge(Modifier.align(Alignment.BottomStart).padding(3.dp))
                }
            }
            Spacer(Modifier.height(8.dp))
            Text(station.name,
                fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.marquee())
            if (AppLook.gridNp) {
                // Always show a now-playing line: real track when we have it, otherwise
                // a quiet "Live"/"Offline" status so the row never just disappears.
                val np = station.nowPlaying ?: if (station.isOnline) L.t("Live") else L.t("Offline")
                Text(np, style = MaterialTheme.typography.bodySmall, color = StColors.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.marquee())
            }
            Spacer(Modifier.height(6.dp))
            // Bottom row: listener pill + play button
            Row(verticalAlignment = Alignment.CenterVertically) {
                // All three conditions must hold, so an offline station, an unknown count or a
                // station that hides its count shows no pill.
                if (station.isOnline && station.listeners != null && station.showListeners) {
                    Pill("🎧 ${station.listeners}", StColors.tealLight, StColors.teal.copy(alpha = 0.12f))
                }
                // The weighted spacer takes the remaining width and pushes the play button to the
                // end of the row.
                Spacer(Modifier.weight(1f))
                // Toont alleen "speelt" als dit het geselecteerde station is én er afgespeeld wordt.
                PlayButton(playing = selected && playing, buffering = false, enabled = station.playUrl != null, size = 34.dp, onClick = onPlay)
            }
        }
    }
}

@Composable
fun StChip(label: String, selected: Boolean, onClick: () -> Unit) {
    FilterChip(
        selected = selected,
        onClick = onClick,
        label = { Text(label) },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = StColors.surface,
            selectedContainerColor = StColors.teal.copy(alpha = 0.22f),
            selectedLabelColor = StColors.tealLight
        )
    )
}

/**
 * Kaart voor een station met een live-camera: logo, stationsnaam, een `🔴 LIVE CAM`-tag
 * en een korte uitleg. Tik opent de cam-URL, of het station als er geen cam-URL is.
 */
@Composable
internal fun CamLiveCard(station: Station, onOpen: () -> Unit, onOpenCam: (String) -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier.width(170.dp)
            .clip(shape).background(cardColor()).border(1.5.dp, Color(0xFFDC2626), shape)
            .focusGlow()
            .clickable {
                // The URL is read into a local so that the null check smart-casts it to a non-null
                // String.
                val camUrl = station.camUrl
                if (camUrl != null) {
                    onOpenCam(camUrl)
                } else {
                    onOpen()
                }
            }
            .padding(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            StationLogo(station.logoUrl, station.name, 40.dp)
            Spacer(Modifier.width(8.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(station.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.marquee())
                Text(L.t("🔴 LIVE CAM"), style = MaterialTheme.typography.labelSmall, color = Color(0xFFF87171), fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(6.dp))
        // The fallbacks are tried in order: a non-blank caption, then the host template, then a
        // fixed line. A caption of only spaces with host "DJ" yields the template filled with
        // "DJ". A null caption and a null host yield the fixed text.
        val caption = station.camCaption?.takeIf { it.isNotBlank() }
            ?: station.camHost?.let { L.t("{0} staat voor de camera", it) }
            ?: L.t("Kijk live mee in de studio")
        Text(caption, style = MaterialTheme.typography.bodySmall, color = StColors.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(6.dp))
        Text(L.t("💬 Met live-chat"), style = MaterialTheme.typography.labelSmall, color = Color(0xFF5EEAD4), fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(L.t("Kijk mee en chat ›"), style = MaterialTheme.typography.labelLarge, color = StColors.tealLight, fontWeight = FontWeight.Bold)
    }
}

/**
 * Een opvallende "Ga live met camera"-banner voor ingelogde gebruikers (DJ of luisteraar)
 * die de cam-studio opent. Twee staten — idle: "Ga live met camera" + de naam van de
 * DJ/gebruiker; live: gevuld rood + het aantal kijkers. Niet-ingelogd: verbergt zichzelf.
 */
@Composable
internal fun GoLiveBanner(vm: MainViewModel, onGoLive: () -> Unit) {
    // The account comes from the view model, while camera state comes from the CamEngine object.
    // Both are collected before the early return below.
    val account by vm.account.collectAsStateWithLifecycle()
    val cam by CamEngine.state.collectAsStateWithLifecycle()
    // Nothing is drawn unless a user or a DJ is signed in.
    if (account.user == null && account.dj == null) return
    // Only the LIVE phase counts as live; every other phase shows the idle banner.
    val live = cam.phase == CamEngine.Phase.LIVE
    val shape = RoundedCornerShape(16.dp)
    Row(
        Modifier.fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 6.dp).clip(shape)
            .background(if (live) Color(0xFFDC2626) else Color(0x33DC2626))
            .border(1.dp, Color(0xFFDC2626), shape).clickable(onClick = onGoLive)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(if (live) "🔴" else "📹", fontSize = 26.sp)
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.Start, modifier = Modifier.weight(1f)) {
            Text(
                if (live) L.t("Je bent live met camera") else L.t("Ga live met camera"),
                fontWeight = FontWeight.Bold, color = Color.White
            )
            val sub = if (live) {
                // The {0} placeholder is filled with the current viewer count from CamEngine.
                L.t("{0} kijkers · tik om je studio te openen", cam.viewers)
            } else {
                // A DJ name takes precedence over the username, and an empty string fills the
                // placeholder when neither is available.
                val who = account.dj?.name ?: account.user?.username ?: ""
                L.t("Hallo {0} — je studio staat klaar", who)
            }
            Text(sub, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.85f))
        }
        Text("›", fontSize = 26.sp, color = Color.White)
    }
}
