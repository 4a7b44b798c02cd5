/*
 * Shared Compose building blocks for the station screens: logos with initials fallback, small
 * badges and pills, animated live and equalizer indicators, station rows, the play button, the
 * mini player, the backdrop and the TV focus glow. AppBackdrop collects the runtime config from
 * the view model and provides LocalAppBg to its content. cardColor reads that flag, so cards such
 * as StationRow only become translucent when they are composed inside AppBackdrop. PlayButton
 * takes its tint from LocalStationAccent. focusGlow gives D-pad focus feedback and is applied to
 * every StationRow.
 */
package nl.evsator.app.ui

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.basicMarquee
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState

// Geeft aan of er een custom achtergrond actief is; `AppBackdrop` zet 'm naar true,
// de gedeelde `cardColor()`-helper leest 'm.
val LocalAppBg = compositionLocalOf { false }

// Logo met Coil, fallback op initialen tijdens het laden en wanneer laden faalt.
@Composable
fun StationLogo(logoUrl: String?, name: String, size: Dp, modifier: Modifier = Modifier) {
    // The corner radius is a fifth of the size, so a 50.dp logo gets 10.dp corners. The border
    // uses the same shape, so its outline follows the clip.
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size / 5))
            .background(StColors.surfaceHigh)
            .border(1.dp, Color.White.copy(.06f), RoundedCornerShape(size / 5)),
        contentAlignment = Alignment.Center
    ) {
        // A null URL skips Coil altogether. A non-null URL still shows Initials while the image
        // loads and when loading fails, through the loading and error slots.
        if (logoUrl != null) {
            SubcomposeAsyncImage(
                model = logoUrl,
                contentDescription = L.t("Logo {0}", name),
                modifier = Modifier.size(size),
                loading = { Initials(name, size) },
                error = { Initials(name, size) },
                contentScale = androidx.compose.ui.layout.ContentScale.Crop
            )
        } else Initials(name, size)
    }
}

@Composable
private fun Initials(name: String, size: Dp) {
    // Splits on spaces, hyphens and underscores and drops blank pieces left by repeated
    // separators. It then joins the uppercased first letter of the first two words, so "jazz-fm
    // radio" gives "JF". A name made only of separators ends up blank and shows "?".
    val initials = name.split(' ', '-', '_').filter { it.isNotBlank() }.take(2)
        .joinToString("") { it.first().uppercase() }.ifBlank { "?" }
    Box(
        Modifier.size(size)
            .background(Brush.linearGradient(listOf(StColors.container, Color(0xFF1E293B)))),
        contentAlignment = Alignment.Center
    ) {
        // The font scales with the box: a 56.dp logo gets 20.sp initials.
        Text(initials, color = StColors.tealLight, fontSize = (size.value / 2.8f).sp,
            fontWeight = FontWeight.Bold)
    }
}

@Composable
fun CamBadge(modifier: Modifier = Modifier) {
    // The font size is fixed at 11.sp regardless of the caller's size, so the badge does not grow
    // with larger logos.
    Text("📹", modifier.clip(RoundedCornerShape(6.dp))
        .background(Color(0xE6DC2626)).padding(horizontal = 4.dp, vertical = 1.dp),
        fontSize = 11.sp)
}

// Pulserende live-indicator.
@Composable
fun LiveDot(live: Boolean) {
    // The infinite transition runs even when live is false. In that case its alpha is ignored and
    // the dot stays fully opaque in the offline color.
    val t = rememberInfiniteTransition(label = "live")
    // Alpha fades from 1 to 0.35 over 900 ms and then reverses, so one full pulse takes 1.8 s.
    val alpha by t.animateFloat(
        initialValue = 1f, targetValue = .35f,
        animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "a")
    Box(Modifier.size(8.dp).alpha(if (live) alpha else 1f).clip(CircleShape)
        .background(if (live) StColors.live else StColors.offline))
}

@Composable
fun Pill(text: String, color: Color = StColors.muted,
         background: Color = Color.White.copy(.06f)) {
    // maxLines = 1 keeps every pill one line tall, so rows holding pills keep a stable height.
    Text(text, Modifier.clip(RoundedCornerShape(6.dp)).background(background)
        .padding(horizontal = 6.dp, vertical = 2.dp), color = color, fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold, maxLines = 1)
}

// De kaart-achtergrond van de app: solid surface, of semi-transparant als er een
// achtergrondafbeelding is (zodat de foto doorschijnt).
@Composable
fun cardColor(): Color =
    if (LocalAppBg.current) StColors.surface.copy(alpha = AppLook.cardAlpha) else StColors.surface

// Eén stationsrij. De gehele rij is aanklikbaar.
@Composable
fun StationRow(
    station: Station,
    isPlaying: Boolean,
    isActive: Boolean,
    isLive: Boolean,
    isFavorite: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onFavorite: () -> Unit,
    show: ScheduleShow? = null,
    isSelected: Boolean = false,
    onExtra: (() -> Unit)? = null,
) {
    // This color is only the border: teal marks the active station, a faint white outlines the
    // others.
    val bg = if (isActive) StColors.teal else Color.White.copy(.05f)
    // Read here rather than inside Surface so the row turns translucent whenever an AppBackdrop
    // with a photo is above it.
    val cardBg = cardColor()
    // Padding comes first in the chain, so the border, the focus glow and the click target cover
    // only the card itself, not its 12/4 dp outer margin.
    Surface(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp)
            .border(1.dp, bg, AppLook.cardShape)
            .focusGlow()
            .clickable(onClick = onOpen),
        shape = AppLook.cardShape,
        color = cardBg
    ) {
        // Arguments are passed by position in an order that differs from StationRow's own
        // parameters. Any change to StationRowContent's signature must keep these positions
        // aligned.
        StationRowContent(station, isActive, isLive, onFavorite, isFavorite, onPlay,
            show, onExtra, isSelected, isPlaying)
    }
}

// Ronde play/pause die bij buffering een draaiende indicator toont. Neemt de
// station-accentkleur over.
@Composable
fun PlayButton(playing: Boolean, buffering: Boolean, enabled: Boolean,
               size: Dp = 44.dp, onClick: () -> Unit) {
    // With no accent provided, the button falls back to teal with StColors.onAccent for the icon.
    val accent = LocalStationAccent.current
    val bg = accent ?: StColors.teal
    // Content color follows the accent's brightness: white (luminance 1) gets a black icon, black
    // (luminance 0) a white one, with 0.6 as the cut-off.
    val fg = accent?.let { if (it.luminance() > 0.6f) Color.Black else Color.White } ?: StColors.onAccent
    FilledIconButton(onClick = onClick, modifier = Modifier.size(size), enabled = enabled,
        colors = IconButtonDefaults.filledIconButtonColors(
            containerColor = bg, contentColor = fg)
    ) {
        // Buffering takes precedence over playing. The spinner is half the button, so 11 dp for
        // the default 44 dp, and uses the same content color as the icons.
        if (buffering)
            CircularProgressIndicator(Modifier.size(size / 2), color = fg, strokeWidth = 2.dp)
        else if (playing) Icon(Icons.Filled.Pause, L.t("Pauzeren"))
        else Icon(Icons.Filled.PlayArrow, L.t("Afspelen"))
    }
}

// "Now playing"-balk.
@Composable
fun MiniPlayer(state: PlayerState, station: Station?, subtitle: String? = null,
               onToggle: () -> Unit, onStop: () -> Unit, onOpen: () -> Unit) {
    // The whole bar opens the player. onToggle and onStop are passed on to the inner controls,
    // which handle those actions separately.
    Surface(Modifier.fillMaxWidth().clickable(onClick = onOpen),
        color = StColors.surfaceHigh) {
        MiniPlayerContent(station, state, onToggle, onStop, subtitle)
    }
}

@Composable
fun CenterMessage(text: String, modifier: Modifier = Modifier) {
    // Content sits at the top with 32.dp padding rather than being centred vertically, so the
    // message stays near the top of tall containers.
    Column(modifier.fillMaxWidth().padding(32.dp), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(Icons.Filled.Headphones, null, Modifier.size(40.dp), tint = StColors.muted)
        Spacer(Modifier.height(8.dp))
        Text(text, color = StColors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

// Kleine bewegende mini-equalizer van drie staafjes.
@Composable
fun EqualizerBars(modifier: Modifier = Modifier, color: Color = StColors.tealLight) {
    val t = rememberInfiniteTransition(label = "eq")
    // The three bars use different durations (420, 530, 360 ms), so they drift out of phase
    // instead of moving together. The second bar starts tall and shrinks while the others grow.
    val h1 by t.animateFloat(0.3f, 1f, infiniteRepeatable(tween(420), RepeatMode.Reverse), "h1")
    val h2 by t.animateFloat(1f, 0.25f, infiniteRepeatable(tween(530), RepeatMode.Reverse), "h2")
    val h3 by t.animateFloat(0.5f, 0.9f, infiniteRepeatable(tween(360), RepeatMode.Reverse), "h3")
    Row(modifier = modifier.height(14.dp), horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.Bottom) {
        // Each value is a fraction of the 14.dp row height, so 0.5 gives a 7.dp bar. Bottom
        // alignment makes the bars rise from a shared baseline.
        listOf(h1, h2, h3).forEach { f ->
            Box(Modifier.width(3.dp).fillMaxHeight(f).clip(RoundedCornerShape(1.dp)).background(color))
        }
    }
}

// Infinite horizontally scrolling text. Voor lange metadata die anders via
// ellipsis worden afgekapt.
fun Modifier.marquee(): Modifier = this.basicMarquee(
    iterations = Int.MAX_VALUE,
    initialDelayMillis = 1500)

// Achtergrondlaag: toont de custom achtergrondfoto (als de runtime-config er een heeft)
// met instelbare doorzichtigheid + een verloop voor leesbaarheid.
// Zonder achtergrond blijft de standaard huisstijl.
@Composable
fun AppBackdrop(vm: MainViewModel, content: @Composable () -> Unit) {
    // Collected in a lifecycle-aware way, so a change to bgUrl or bgOpacity recomposes the
    // backdrop and flips LocalAppBg for everything below it.
    val cfg by vm.appConfig.collectAsStateWithLifecycle()
    val bg = cfg.bgUrl
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        if (bg != null) {
            // Opacity is treated as a percentage clamped to 10..100: 60 gives 0.6, 5 is raised to
            // 0.1 and 150 is capped at 1.0.
            AsyncImage(model = bg, contentDescription = null, modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
                alpha = cfg.bgOpacity.coerceIn(10, 100) / 100f)
            // Donker leesbaarheids-verloop over de foto (van 10% boven tot 60% onder).
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(
                0f to StColors.bg.copy(alpha = .10f),
                0.45f to StColors.bg.copy(alpha = .30f),
                1f to StColors.bg.copy(alpha = .60f))))
        }
        // Provided around the content in both branches, so cardColor sees true only when a
        // background URL exists.
        CompositionLocalProvider(LocalAppBg provides (bg != null)) { content() }
    }
}

// Draait de app op een TV (UI-modus televisie of leanback-feature)?
fun isTv(context: Context): Boolean {
    // The safe cast leaves m null if the service is missing or of another type. The comparison is
    // then false and the check falls through to the leanback feature.
    val m = context.getSystemService(Context.UI_MODE_SERVICE)
        as? UiModeManager
    if (m?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) return true
    // Covers devices that declare leanback support without reporting television UI mode.
    return context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
}

// ── Focus-glow ─────────────────────────────────────────────────────────────
// `focusGlow()` maakt de gefocuste compose-node zichtbaar (teal rand + lichte schaal).
fun Modifier.focusGlow(shape: androidx.compose.ui.graphics.Shape =
                           RoundedCornerShape(14.dp)): Modifier = composed {
    // The focus flag is remembered per node through composed, so each card that uses this modifier
    // tracks its own focus.
    var focused by remember { mutableStateOf(false) }
    // Focus animates the scale to 1.04, so a 200 dp card draws at 208 dp. Because this is done in
    // graphicsLayer, layout size does not change and neighbouring rows do not shift.
    val scale by animateFloatAsState(if (focused) 1.04f else 1f, label = "focus")
    // onFocusChanged sits before the conditional border, and the border only appears while focused
    // is true. That flag is set when the node itself or any child inside it holds focus.
    this
        .graphicsLayer { scaleX = scale; scaleY = scale }
        // hasFocus dekt ook focus op een kind binnen de kaart.
        .onFocusChanged { focused = it.isFocused || it.hasFocus }
        .then(if (focused) Modifier.border(3.dp, StColors.tealLight, shape) else Modifier)
}
