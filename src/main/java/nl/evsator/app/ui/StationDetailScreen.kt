/*
 * Builds the station detail screen for one station id, plus a stat card, a remaining-time
 * formatter, a current and next show card and a QR share dialog. The screen collects several
 * view-model flows, picks the station from the loaded list and layers a scene image, a tinted
 * gradient and a scrolling column. Side effects load listener history, run the now-playing loop,
 * auto-play the station at most once and keep a per-second clock. Now-playing data, when present,
 * takes priority over the station row for titles, art, online state and listener count. The
 * scrolling column passes these values and several State holders on to other item composables.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material.icons.filled.QrCode2
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ShowInfo
import nl.evsator.app.i18n.L

/** Station detail — header, schedule block, recent tracks and station chat. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StationDetailScreen(vm: MainViewModel, stationId: Int, onBack: () -> Unit) {
    // collectAsStateWithLifecycle stops collecting while the screen is below STARTED, so these
    // values only update while the screen is visible.
    val state by vm.stations.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val nowPlayingMap by vm.nowPlaying.collectAsStateWithLifecycle()
    val playerState by vm.player.state.collectAsStateWithLifecycle()
    val voteLocks by vm.voteLocks.collectAsStateWithLifecycle()
    val listenerHistory by vm.listenerHistory.collectAsStateWithLifecycle()
    val context = LocalContext.current

    // Keyed on stationId, so it runs again when the screen is reused for another station; the
    // repeatOnLifecycle block further down also loads on every start.
    LaunchedEffect(stationId) { vm.loadListenerHistory(stationId) }
    // The suspend block comes from StationNowPlayingLoop and is cancelled and relaunched whenever
    // stationId changes.
    LaunchedEffect(stationId, block = StationNowPlayingLoop(vm, stationId))

    // Null both while the list is still loading and when the id is absent from it; the branch
    // below uses state.loading to tell these apart.
    val station = state.all.firstOrNull { it.id == stationId }
    val playing = nowPlayingMap[stationId]
    val look = rememberStationLook(vm, stationId)

    // Toggled by the recent-tracks header and decides whether those rows are grouped in one lazy
    // item or laid out as separate items.
    var chatOpen by rememberSaveable { mutableStateOf(false) }
    // The MutableState object itself is kept so it can be handed to StationDetailItemContent,
    // which can then open the chat sheet.
    val showChatState = rememberSaveable { mutableStateOf(false) }
    var showChat by showChatState
    if (showChat) {
        StationChatSheet(vm, stationId, station?.name ?: "") { showChat = false }
    }

    // station accent colour
    val color = parseHexColor(look?.accent)

    // Keyed by stationId so a different station starts with false again; being saveable, a
    // rotation does not trigger a second autoplay.
    var autoStarted by rememberSaveable(stationId) { mutableStateOf(false) }

    /** Auto-start the station once when opened, unless autoplay is off, it already plays, or it is offline. */
    LaunchedEffect(stationId, station != null) {
        // The effect key includes station != null, so this block runs again once the station first
        // appears in the loaded list.
        val s = station ?: return@LaunchedEffect
        if (autoStarted) return@LaunchedEffect
        // Set before the preference and playback checks, so a station skipped here is never
        // auto-started later by the same screen.
        autoStarted = true
        // A missing preference counts as true, so autoplay is on unless it has been turned off.
        val autoplay = context.getSharedPreferences("extras", android.content.Context.MODE_PRIVATE)
            .getBoolean("autoplay_station", true)
        // Reads the player's current value directly, not the collected playerState, so it sees the
        // state at the moment the effect runs.
        val isPlayingThis = vm.player.state.value.stationId == s.id
        if (autoplay && !isPlayingThis && s.playUrl != null && s.isOnline) vm.playOrToggle(s)
    }

    // Refresh while the screen is at least STARTED.
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(stationId, lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.loadListenerHistory(stationId)
        }
    }

    // Tick once per second so elapsed times and countdowns stay current.
    val nowState = remember { mutableLongStateOf(System.currentTimeMillis() / 1000) }
    // Whole seconds since the epoch; this State object is passed to the detail item so its
    // countdowns recompose each tick.
    var nowSeconds by nowState
    // The Unit key keeps one loop for the lifetime of this composable; it is cancelled when the
    // screen leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1_000)
            nowSeconds = System.currentTimeMillis() / 1000
        }
    }

    // Achtergrond: de scènefoto van het station; bij een fout de vervaagde art
    // van het spelende nummer, anders station-art, anders logo.
    val bgUrl = (playing?.artUrl ?: station?.artUrl ?: station?.logoUrl)
    // If this scene image fails to load, the error slot shows bgUrl blurred; when bgUrl is also
    // null, nothing is drawn under the gradient.
    val sceneUrl = "${vm.api.baseUrl}/assets/uploads/bg/station-$stationId.jpg"

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        coil.compose.SubcomposeAsyncImage(
            model = sceneUrl,
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
            error = {
                if (bgUrl != null) coil.compose.AsyncImage(model = bgUrl, contentDescription = null,
                    modifier = Modifier.fillMaxSize().blur(14.dp), contentScale = ContentScale.Crop)
            }
        )
        val appConfig by vm.appConfig.collectAsStateWithLifecycle()
        // stationBg is clamped to 10..100 and turned into the overlay's top alpha; 70 gives 0.3 at
        // the top, 0.6 at 35% and 0.8 at the bottom, while 10 gives 0.9, 0.95 and 0.97 after the
        // caps.
        val sBgTransp = 1f - (appConfig.stationBg.coerceIn(10, 100) / 100f)
        Box(Modifier.fillMaxSize().background(
            Brush.verticalGradient(
                0f to StColors.bg.copy(alpha = sBgTransp),
                0.35f to StColors.bg.copy(alpha = (0.3f + sBgTransp).coerceAtMost(0.95f)),
                1f to StColors.bg.copy(alpha = (sBgTransp + 0.5f).coerceAtMost(0.97f))
            )
        ))
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Falls back to the now-playing station name and then to an empty title while the station
        // row is missing.
        TopAppBar(
            title = { Text(station?.name ?: playing?.station ?: "", modifier = Modifier.marquee(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) } },
            actions = {
                station?.let { s ->
                    IconButton(onClick = { vm.toggleFavorite(s.id) }) {
                        // A filled star marks a favorite; each tap flips the state in the view
                        // model.
                        Icon(if (favorites.contains(s.id)) Icons.Filled.Star else Icons.Filled.StarBorder, null)
                    }
                    s.pageUrl?.let { url ->
                        IconButton(onClick = {
                            Links.share(context, L.t("📻 Luister naar {0} op EvsaTor: {1}", s.name, url))
                        }) {
                            Icon(Icons.Filled.IosShare, null)
                        }
                        // Remembered inside the pageUrl branch, so the QR button and dialog exist
                        // only for stations that have a page URL.
                        var showQr by remember { mutableStateOf(false) }
                        // QR button opens the share dialog
                        IconButton(onClick = { showQr = true }) {
                            Icon(Icons.Filled.QrCode2, null)
                        }
                        if (showQr) {
                            StationQrDialog(
                                s.name.orEmpty(),
                                s.logoUrl,
                                url,
                                onClose = { showQr = false }
                            )
                        }
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
        )

        // Shows a spinner while stations are loading; once loading ends without a match, it shows
        // the no-longer-public message.
        if (station == null) {
            if (state.loading) Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            else CenterMessage(L.t("Dit station is niet (meer) openbaar."))
        } else {
            val s = station
            val isCurrent = playerState.stationId == s.id
            // prefer live now-playing, then the station row
            val pair = playing?.let { np ->
                when {
                    // With artist "A" and song title "S" the pair is ("S", "A"); with a blank
                    // artist only the title is used, and when neither fits the result is null and
                    // the station row is tried instead.
                    !np.artist.isNullOrBlank() && !np.songTitle.isNullOrBlank() -> np.songTitle!! to np.artist
                    !np.title.isNullOrBlank() -> np.title!! to null
                    else -> null
                }
            } ?: when {
                // A blank song title in the station row falls back to its title.
                !s.songTitle.isNullOrBlank() -> s.songTitle!! to s.artist
                s.title != null -> s.title!! to null
                else -> null
            }
            // Art, online state and listener count each fall back separately from now-playing to
            // the station row; art ends at the logo URL.
            val artUrl = playing?.artUrl ?: s.artUrl ?: s.logoUrl
            val online = playing?.isOnline ?: s.isOnline
            val listeners = playing?.listeners ?: s.listeners

            LazyColumn(contentPadding = PaddingValues(bottom = 24.dp)) {
                item {
                    // The rememberUpdatedState wrappers give the item State objects that always
                    // read the latest player state, vote locks and listener history.
                    StationDetailItemContent(pair, s, online, vm, look, color ?: StColors.teal, isCurrent, showChatState, playing, stationId,
                        artUrl, listeners, context, rememberUpdatedState(playerState), rememberUpdatedState(voteLocks), nowState,
                        rememberUpdatedState(listenerHistory))
                }
                // A fixed key gives the schedule card a stable identity in the lazy list.
                item(key = "schedule") { ShowBlock(playing?.showNow, playing?.showNext) }
                item { with(StationScheduleItem(vm, stationId, s, playing)) { invoke() } }
                // Recente nummers — het spelende nummer ("isCurrent") staat al bovenaan,
                // dus filter het weg om dubbele te vermijden.
                val all = playing?.recent.orEmpty()
                val recent = all.filterNot { it.isCurrent }
                if (recent.isNotEmpty()) {
                    item {
                        // The whole header row is the tap target that flips chatOpen and its
                        // arrow.
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { chatOpen = !chatOpen }
                                .padding(horizontal = 16.dp, vertical = 12.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("♪", color = StColors.tealLight, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.weight(1f))
                            Text(if (chatOpen) "▾" else "▸", color = StColors.muted)
                        }
                    }
                    // The row renderer is built once and called per index with the surrounding
                    // lazy item scope.
                    val row = RecentTrackItemContent(recent, context)
                    // When open, every recent track sits in one Column inside a single lazy item;
                    // when closed, the line below gives each track its own item, and only one of
                    // the two branches runs.
                    if (chatOpen) item {
                        Column(Modifier.fillMaxWidth()) {
                            recent.indices.forEach { i -> row.invoke(this@item, i) }
                        }
                    }
                    if (!chatOpen) items(recent.size) { i -> row.invoke(this, i) }
                }
            }
        }
        }
    }
}

@Composable
internal fun StatBox(label: String, value: String, sub: String, modifier: Modifier = Modifier) {
    // Shows the value large in the accent colour, then the label and a muted subline, centred on a
    // rounded card.
    Surface(modifier = modifier, shape = RoundedCornerShape(12.dp), color = cardColor()) {
        Column(Modifier.padding(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(value, color = StColors.tealLight, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.ExtraBold)
            Text(label, style = MaterialTheme.typography.labelMedium)
            Text(sub, color = StColors.muted, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Whole hours and leftover minutes, with seconds dropped; 3725 gives "1u 2m" and 59 gives "0m".
 */
internal fun formatLeft(seconds: Long): String {
    val h = seconds / 3600; val m = (seconds % 3600) / 60
    return (if (h>0) "${h}u " else "") + "${m}m"
}

/** Current and next show; renders nothing when neither has a label. */
@Composable
fun ShowBlock(now: ShowInfo?, next: ShowInfo?) {
    // With no label on either show, the card is skipped completely.
    if (now?.label == null && next?.label == null) return

    Surface(
        Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        color = cardColor(), shape = RoundedCornerShape(14.dp)
    ) {
        Column(Modifier.padding(12.dp)) {
            if (now?.label != null) {
                Text(L.t("NU OP DE RADIO"), color = StColors.tealLight, style = MaterialTheme.typography.labelSmall)
                Text(now.label.orEmpty(), fontWeight = FontWeight.Bold)
                // The description is cut to 140 characters and joined to the time with " · "; when
                // both are null the subline is empty and not shown.
                val sub = listOfNotNull(now.time, now.description?.take(140)).joinToString(" · ")
                if (sub.isNotBlank()) Text(sub, color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            }
            if (next?.label != null) {
                // The spacer appears only when a current show is shown above.
                if (now?.label != null) Spacer(Modifier.height(8.dp))
                Text(L.t("STRAKS"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
                // Day "Ma", time "20:00" and label "Show" give "Ma 20:00  Show"; with neither day
                // nor time the text begins with two spaces.
                Text("${listOfNotNull(next.day, next.time).joinToString(" ")}  ${next.label}", fontWeight = FontWeight.SemiBold)
            }
        }
    }
}

// ============================================================
// QR dialog — share the station via QR code
// ============================================================

@Composable
private fun StationQrDialog(
    name: String,
    logo: String?,
    url: String,
    onClose: () -> Unit
) {
    // The context and the coroutine scope belong to the dialog's composition and are used by the
    // Share button.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The bitmap is rebuilt only when url changes; any throwable gives null, and the dialog then
    // shows only the caption.
    val qr = remember(url) {
        try { Qr.bitmap(url, 600).asImageBitmap() } catch (_: Throwable) { null }
    }

    // Share runs shareStationQr in a coroutine and leaves the dialog open; only Sluit or a dismiss
    // closes it.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = {
                scope.launch { shareStationQr(context, logo, name, url) }
            }) { Text(L.t("Share")) }
        },
        dismissButton = { TextButton(onClick = onClose) { Text(L.t("Sluit")) } },
        title = { Text(name) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (qr != null) {
                    Image(
                        bitmap = qr,
                        contentDescription = L.t("QR-code"),
                        modifier = Modifier
                            .size(240.dp)
                            .background(Color.White, RoundedCornerShape(12.dp))
                            .padding(10.dp)
                    )
                }
                Text(
                    L.t("Scan en luister mee"),
                    modifier = Modifier.padding(top = 10.dp),
                    color = StColors.muted
                )
            }
        }
    )
}
