/*
 * Shows a station's studio camera as a web page in a WebView, with a native chat overlay, a chat
 * input bar and a row that starts the station's radio stream. CamWatchScreen owns the fullscreen
 * flag and a camera status string. A polling effect fills that status by running CAM_STATE_JS in
 * the WebView, and in portrait mode CamLoading draws a splash from it. Each layout calls
 * rememberCamChat, which polls the server every 3 s into a CamChat; CamChatOverlay draws from that
 * object and CamChatInput sends through it. Entering fullscreen forces landscape and hides the
 * system bars, and leaving fullscreen or the screen undoes both.
 */
package nl.evsator.app.ui

import android.app.Activity
import android.content.Context
import android.content.pm.ActivityInfo
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.CamChatItem
import nl.evsator.app.i18n.L

// Verbergt de eigen video en chat-overlay van de widget en houdt de cam-video gedempt aan het spelen.
private const val CAM_FIX_JS = "\n(function(){\n  var st=document.createElement('style');\n  st.textContent='.cam-frame video:not(.cam-rtc-video){display:none!important}'+\n    '.cam-frame{isolation:auto!important;background:#000!important}'+\n    '.cam-rtc-video{filter:none!important;transform:none!important;z-index:1!important;background:#000!important;object-fit:contain!important}'+\n    '.cam-rtc-caption{display:none!important}'+\n    '.cam-react-dock{right:8px!important;bottom:12px!important;left:auto!important;top:auto!important}'+\n    '.cam-react-bar{flex-direction:column!important;gap:4px!important;padding:4px!important}'+\n    '.cam-react-btn{width:38px!important;height:38px!important;font-size:20px!important}';\n  document.head.appendChild(st);\n  var v=document.querySelector('.cam-rtc-video');\n  if(v){v.muted=true;v.playsInline=true;setInterval(function(){ if(v.srcObject&&v.paused){v.play().catch(function(){});} },1500);}\n  function noOverlay(){\n    var b=document.querySelector('.cam-chat'); if(b) b.style.display='none';\n    var f=document.querySelector('.cam-frame'); if(!f) return;\n    for(var i=0;i<f.children.length;i++){var c=f.children[i];\n      if(c.style&&c.style.left==='12px'&&c.style.flexDirection==='column'){c.style.display='none';}}\n  }\n  noOverlay(); setInterval(noOverlay,1000);\n})();\n"

// Geeft de status van de cam in de widget terug: 'off', 'play', 'snap' of 'load'.
private const val CAM_STATE_JS = "\n(function(){\n  var v=document.querySelector('.cam-rtc-video'), s=document.querySelector('.cam-rtc-snap'),\n      o=document.querySelector('.cam-offline'), any=document.querySelector('.cam-frame video, .cam-frame iframe');\n  if(o && !o.hidden) return 'off';\n  if(v && !v.hidden && v.videoWidth>0 && v.readyState>=2) return 'play';\n  if(s && !s.hidden && s.naturalWidth>0) return 'snap';\n  if(!v && any) return 'play';\n  return 'load';\n})()\n"

internal const val CHAT_IN_BEELD = 5

// Studiocam: de cam-widget (/widget_cam) in een WebView, met native chat en luister-rij.
// Fullscreen = landschap + verborgen systeembalken.
@Composable
fun CamWatchScreen(model: MainViewModel, stationId: Int, onBack: () -> Unit, onOpenStation: (Int) -> Unit) {
    // Both flows are collected with the lifecycle, so collection pauses while the screen is below
    // the started state.
    val stations by model.stations.collectAsStateWithLifecycle()
    val play by model.player.state.collectAsStateWithLifecycle()
    // Null while the id is not in the list; the title then falls back to a fixed label and the
    // listen row is left out.
    val station = stations.all.firstOrNull { it.id == stationId }

    // The safe cast yields null when the context is not an Activity, and the orientation and
    // system-bar effect then does nothing.
    val activity = LocalContext.current as? Activity
    val context = LocalContext.current
    val isTv = isTv(context)
    // Saved state, so the flag survives an activity recreation such as the rotation that
    // fullscreen asks for; on TV it starts as true.
    var fullscreen by rememberSaveable { mutableStateOf(isTv) }
    // URL van de cam-widget voor dit station.
    val camUrl = remember(stationId) {
        "${model.api.baseUrl.trimEnd('/')}/widget_cam?id=$stationId&label=0"
    }
    // Set by the WebView factory once the view exists; because the polling effect is keyed on it,
    // each new WebView restarts status polling.
    var webRef: WebView? by remember { mutableStateOf(null) }
    // Holds 'load', 'off', 'play' or 'snap' as returned by CAM_STATE_JS; 'load' and 'off' keep the
    // polling loop running and the splash visible.
    var camState by remember { mutableStateOf("load") }

    // Vraagt elke 700 ms de cam-status aan de widget zolang die laadt of offline is.
    // Blijft hij na 45 pogingen laden, dan gaat de laadsplash toch weg.
    LaunchedEffect(webRef) {
        // Before the factory has run, webRef is null and the effect ends at once; it is launched
        // again when webRef is set.
        val view = webRef ?: return@LaunchedEffect
        var tries = 0
        // The loop condition sees the result of an earlier poll, because evaluateJavascript
        // delivers its value later through the callback; reaching 'play' or 'snap' ends polling.
        while (camState == "load" || camState == "off") {
            delay(700)
            // The callback gets the script's return value JSON-encoded, so a result such as
            // "\"play\"" still has its quotes, and trim('"') leaves play; a blank result leaves
            // camState unchanged.
            view.evaluateJavascript(CAM_STATE_JS) { r ->
                r?.trim('"')?.let { if (it.isNotBlank()) camState = it }
            }
            // Tries count during both 'load' and 'off', but only 'load' is forced to 'play', so an
            // offline cam keeps being polled for as long as it stays 'off'.
            tries++
            if (tries > 45 && camState == "load") {
                // Setting 'play' removes the CamLoading splash even though the page never reported
                // a playing video.
                camState = "play"
                return@LaunchedEffect
            }
        }
    }

    // Orientatie + verborgen systeembalken volgen de modus. Bij weggaan: los.
    DisposableEffect(fullscreen) {
        // When fullscreen changes, Compose runs the previous onDispose before this body, so each
        // switch first resets orientation and shows the bars, then applies the new mode.
        val window = activity?.window
        if (activity != null && window != null) {
            val ctrl = WindowCompat.getInsetsController(window, window.decorView)
            if (fullscreen) {
                // SENSOR_LANDSCAPE lets the sensor pick either landscape direction but never
                // portrait.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                // With the bars hidden, an edge swipe shows them briefly without leaving the
                // hidden state.
                ctrl.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                ctrl.hide(WindowInsetsCompat.Type.systemBars())
            } else {
                // UNSPECIFIED hands orientation back to the system default.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                ctrl.show(WindowInsetsCompat.Type.systemBars())
            }
        }
        // Runs before each re-run and when the screen leaves the composition, so the activity is
        // not left locked to landscape with hidden bars after this screen.
        onDispose {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            activity?.window?.let {
                WindowCompat.getInsetsController(it, it.decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // Only active in fullscreen, so back first returns to portrait; in portrait the press is not
    // handled here and goes to whatever handler lies below.
    BackHandler(enabled = fullscreen) { fullscreen = false }

    // Scherm aan houden zolang je kijkt.
    val view = LocalView.current
    // Keyed on the host view, so the flag is set once per view; what happens on disposal is left
    // to KeepScreenOnDispose.
    DisposableEffect(view) { view.keepScreenOn = true; KeepScreenOnDispose(view) }

    // De cam-WebView; wordt bij het vrijgeven leeggemaakt en vernietigd.
    val web: @Composable (Modifier) -> Unit = { mod ->
        AndroidView(
            modifier = mod,
            factory = { ctx ->
                WebView(ctx).apply {
                    // Fills whatever size the AndroidView modifier gives it.
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    // Paints black before the page has drawn, matching the black Box around it.
                    setBackgroundColor(android.graphics.Color.BLACK)
                    // evaluateJavascript with CAM_STATE_JS needs JavaScript enabled.
                    settings.javaScriptEnabled = true
                    // DOM storage gives the page localStorage and sessionStorage.
                    settings.domStorageEnabled = true
                    // Cam autoplay, ook zonder tik.
                    settings.mediaPlaybackRequiresUserGesture = false
                    // Together with useWideViewPort, the page is laid out at its own viewport
                    // width and zoomed out to fit the view.
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    // Keeps the WebView's default user agent and appends a fixed token to it.
                    settings.userAgentString = settings.userAgentString + " EvsaTorApp"
                    webChromeClient = CamWatchChromeClient()
                    webViewClient = CamWatchWebViewClient()
                    // camUrl holds the station id and label=0 in its query and is remembered per
                    // stationId.
                    loadUrl(camUrl)
                    // Assigning webRef here starts the status polling effect for this view.
                    webRef = this
                }
            },
            onRelease = {
                it.stopLoading()
                it.loadUrl("about:blank")
                it.destroy()
            }
        )
    }

    // ── Fullscreen: cam met chat-overlay. ──
    if (fullscreen) {
        // This call sits in a different branch from the portrait one, so switching modes gives a
        // fresh CamChat and restarts its polling.
        val chat = rememberCamChat(model, stationId)
        // This layout has no CamLoading, so the splash only ever shows in portrait.
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            // The two layouts call web from different places, so Compose treats them as separate
            // AndroidViews. Switching mode runs onRelease on the old WebView (stop, blank page,
            // destroy), and the factory builds and loads a new one.
            web(Modifier.fillMaxSize())
            // The wide end padding keeps the messages off the right side of the landscape screen.
            CamChatOverlay(model, stationId, chat,
                Modifier.align(Alignment.BottomStart).padding(start = 24.dp, end = 120.dp, bottom = 24.dp))
            // Same effect as the back press: clearing the flag lets the window effect restore
            // orientation and the bars.
            IconButton(onClick = { fullscreen = false }, modifier = Modifier.align(Alignment.TopEnd).padding(8.dp)) {
                Icon(Icons.Filled.FullscreenExit, "Verlaat fullscreen", tint = Color.White,
                    modifier = Modifier.size(26.dp))
            }
        }
        // Returning here keeps the portrait column out of the composition entirely while in
        // fullscreen.
        return
    }

    // ── Portret-modus ──
    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).statusBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top bar holds back, the station name, a fixed LIVE badge and the fullscreen toggle.
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Terug", tint = Color.White) }
            // weight(1f) gives the name the width left by the three fixed items, and it stays on
            // one line.
            Text(
                station?.name ?: L.t("Studiocam"),
                color = Color.White, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis,
                softWrap = false, maxLines = 1, modifier = Modifier.weight(1f).marquee(),
            )
            // The badge is shown whatever camState is.
            Text(
                "● LIVE",
                color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Color(0xFFDC2626))
                    .padding(horizontal = 8.dp, vertical = 3.dp),
            )
            // Setting the flag triggers the window effect, which switches to landscape and hides
            // the bars.
            IconButton(onClick = { fullscreen = true }) { Icon(Icons.Filled.Fullscreen, L.t("Fullscreen"), tint = Color.White) }
        }

        // CamChatOverlay and CamChatInput below share this one CamChat, so both read the same msgs
        // and live values.
        val chat = rememberCamChat(model, stationId)
        // De cam met laadscherm en chat-overlay.
        Box(Modifier.fillMaxWidth().weight(1f).background(Color.Black)) {
            // Children of a Box draw in order: the WebView first, the splash over it, then the
            // chat on top. camState is not reset when a new WebView is built, so a cam already in
            // 'play' shows no splash and is not polled again.
            web(Modifier.fillMaxSize())
            // Draws nothing once camState is 'play' or 'snap', leaving the WebView visible
            // beneath.
            CamLoading(camState, Modifier.fillMaxSize())
            CamChatOverlay(model, stationId, chat,
                Modifier.align(Alignment.BottomStart).padding(start = 10.dp, end = 64.dp, bottom = 12.dp))
        }

        // Luister-rij voor de radio van het station.
        if (station != null) {
            // The listen row exists only when the station was found in the list.
            Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Both flags require the player's current station to be this one, so a stream from
                // another station shows here as not playing.
                val isHere = play.stationId == station.id && play.isPlaying
                val busy = play.stationId == station.id && play.isBuffering
                // The third argument tells PlayButton whether the station has a playUrl; a click
                // hands the whole station to playOrToggle.
                PlayButton(isHere, busy, station.playUrl != null, 42.dp) { model.playOrToggle(station) }
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        if (isHere) L.t("Je luistert mee naar de radio") else L.t("🔊 Luister mee naar de radio"),
                        color = Color.White, style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                        modifier = Modifier.marquee(),
                    )
                    // Bijschrift uit de API: 'wie er voor de camera staat' (camCaption);
                    // valt terug op de host, dan op wat er nu speelt.
                    val caption = station.camCaption?.takeIf { it.isNotBlank() }
                        ?: station.camHost?.let { L.t("{0} staat voor de camera", it) }
                        ?: station.nowPlaying?.let { "" + it }
                    // The chain picks camCaption if it is non-blank, then the formatted camHost
                    // line, then nowPlaying. With a blank camCaption and camHost "H" it shows the
                    // "H staat voor de camera" text; if all three are null, no line is drawn.
                    if (caption != null) {
                        Text(caption, color = StColors.muted, style = MaterialTheme.typography.labelSmall,
                            maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false,
                            modifier = Modifier.marquee())
                    }
                }
                // Only the station id is passed to onOpenStation.
                IconButton(onClick = { onOpenStation(station.id) }) {
                    Icon(Icons.Filled.Info, L.t("Stationsinfo"), tint = StColors.muted)
                }
            }
        }

        // Chat-invoer.
        CamChatInput(model, stationId, chat)
    }
}

/**
 * Draws the splash for camState: 'load' gives a progress bar and a connecting message, 'off' a
 * not-live message, and any other value draws nothing.
 */
@Composable
private fun CamLoading(state: String, modifier: Modifier) {
    if (state != "load" && state != "off") return // de video speelt → toon niks
    Box(modifier.background(Color.Black), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.padding(24.dp)) {
            if (state == "load") {
                Text(L.t("📹 Camera wordt geladen…"), color = Color.White, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                // Without a progress value, the LinearProgressIndicator is indeterminate.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(0.7f).height(4.dp).clip(RoundedCornerShape(2.dp)), color = Color(0xFFEF4444), trackColor = Color(0x33FFFFFF))
                Spacer(Modifier.height(8.dp))
                Text(L.t("Even geduld, we maken verbinding met de studio."), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            } else {
                // -- Camera niet live ------------------------------------------
                Text(L.t("De studiocam is nu niet live"), color = Color.White, fontWeight = FontWeight.Bold)
                Text(L.t("Zodra de studio de cam aanzet, verschijnt het beeld hier vanzelf."), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}

// Pollt de cam-chat van het station elke 3 seconden.
@Composable
private fun rememberCamChat(vm: MainViewModel, stationId: Int): CamChat {
    // Keyed on stationId, so a different station starts with an empty CamChat instead of the
    // previous station's messages.
    val state = remember(stationId) { CamChat() }
    // The loop runs until the effect leaves the composition or stationId changes; cancellation
    // takes effect at delay or at any other suspending call.
    LaunchedEffect(stationId) {
        while (true) {
            // Each request takes the current state.last, and whatever comes back goes through
            // merge into the same CamChat that the overlay and input read.
            state.merge(vm.api.camChatGet(stationId, state.last))
            // The 3000 ms count from the end of one request, so slow responses stretch the
            // interval.
            delay(3000)
        }
    }
    return state
}

// Chatberichtjes boven de cam; ingelogd kun je andermans bericht lang indrukken voor een menu.
@Composable
private fun CamChatOverlay(vm: MainViewModel, stationId: Int, chat: CamChat, modifier: Modifier) {
    // Oudere berichtjes vervagen.
    val n = chat.msgs.size
    // The account state decides whether the long-press menu is offered; a user or a dj counts as
    // logged in.
    val acct by vm.account.collectAsStateWithLifecycle()
    val loggedIn = acct.user != null || acct.dj != null

    // Holds the message whose menu is open; null hides the dialog.
    var menuFor by remember { mutableStateOf<CamChatItem?>(null) }
    // Holds the short status line filled by the menu actions' callbacks; the effect below clears
    // it 4 s after it changes.
    var note by remember { mutableStateOf<String?>(null) }
    // The scope is tied to this overlay, so menu actions started here are cancelled if the overlay
    // leaves the composition.
    val scope = rememberCoroutineScope()

    // -- Contextmenu: long-press ─────────────────────────────
    menuFor?.let { m ->
        AlertDialog(
            onDismissRequest = { menuFor = null },
            title = { Text(L.t("Bericht van {0}", m.name)) },
            text = { Text("" + m.text + "") },
            confirmButton = {
                TextButton(onClick = {
                    menuFor = null
                    scope.launch { addChatFriend(vm, stationId, m, chat) { note = it } }
                }, content = RemoveLabel)
            },
            dismissButton = {
                Row {
                    // Like the confirm button with addChatFriend, this closes the dialog before
                    // launching sendChatPm, and the outcome comes back through the note callback.
                    TextButton(onClick = {
                        menuFor = null
                        scope.launch { sendChatPm(vm, stationId, m, chat) { note = it } }
                    }, content = RemoveBlockLabel)
                    // Closes the dialog without any action.
                    TextButton(onClick = { menuFor = null }) { Text(L.t("Sluiten")) }
                }
            },
        )
    }

    // Korte melding onderaan; verdwijnt na 4 sec.
    note?.let { msg -> LaunchedEffect(msg) { delay(4000); note = null } }

    // Messages stack in list order, 6 dp apart, with the note line under them.
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        // Alpha drops by 0.15 for each step before the last message, with a floor of 0.45. With 5
        // messages, index 4 gets 1.0 and index 3 gets 0.85; index 0 gives 1 − 4 × 0.15 = 0.4,
        // which is raised to 0.45.
        chat.msgs.forEachIndexed { i, m ->
            val alpha = (1f - (n - 1 - i) * 0.15f).coerceAtLeast(0.45f)
            // The name is bold, in one colour for host messages and another for the rest, followed
            // by two spaces and the text.
            val label = buildAnnotatedString {
                withStyle(SpanStyle(color = Color(if (m.host) 0xFFFBBF24 else 0xFF5EEAD4),
                                    fontWeight = FontWeight.Bold)) { append(if (m.host) "" + m.name else m.name) }
                append("  "); append(m.text)
            }
            // Host messages get a border and never the long-press menu. The menu handler is keyed
            // on m.id, so it is rebuilt when a different message moves into this slot.
            Text(
                label,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier
                    .alpha(alpha)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0x99000000))
                    .then(
                        if (m.host) Modifier.border(1.dp, Color(0xB3FBBF24), RoundedCornerShape(14.dp))
                        else Modifier
                    )
                    .then(
                        if (loggedIn && !m.host)
                            Modifier.pointerInput(m.id) { detectTapGestures(onLongPress = { menuFor = m }) }
                        else Modifier
                    )
                    .padding(horizontal = 11.dp, vertical = 6.dp),
            )
        }
        // Shown under the messages until the 4-second effect clears note.
        note?.let {
            Text(it, color = Color(0xFFFCA5A5), style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0xCC000000)).padding(horizontal = 8.dp, vertical = 4.dp))
        }
    }
}

// -- Chat-invoer: naam + bericht + versturen. De naam wordt onthouden. ----------
@Composable
private fun CamChatInput(model: MainViewModel, stationId: Int, chat: CamChat) {
    val context = LocalContext.current
    // The prefs file "extras" keeps the chat name under "chat_name"; a missing value becomes an
    // empty name.
    val prefs = remember { context.getSharedPreferences("extras", Context.MODE_PRIVATE) }
    var name by remember { mutableStateOf(prefs.getString("chat_name", "") ?: "") }
    var text by remember { mutableStateOf("") }
    // Stays true from the send click until sendChatMessage calls back, which keeps the button
    // disabled meanwhile.
    var sending by remember { mutableStateOf(false) }
    // Holds a one-line message above the fields: the missing-name hint or whatever sendChatMessage
    // reports; a successful send clears it.
    var flash by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // imePadding lifts the bar above the keyboard and navigationBarsPadding keeps it above the
    // navigation bar.
    Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF0B1220)).imePadding().navigationBarsPadding()) {
        // chat.live also enables the message field and the send button.
        Text(
            if (chat.live) L.t("💬 Live-chat: je berichtje verschijnt in beeld") else L.t("De chat is open zolang de cam live is."),
            color = StColors.muted, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(start = 12.dp, top = 6.dp),
        )
        flash?.let {
            Text(it, color = Color(0xFFFBBF24), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 12.dp))
        }
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Input is cut to 30 characters on each change.
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(30) }, singleLine = true,
                modifier = Modifier.width(96.dp),
                textStyle = MaterialTheme.typography.bodySmall,
                label = { Text(L.t("Naam")) },
            )
            Spacer(Modifier.width(6.dp))
            // Input is cut to 220 characters, and the field is disabled while the chat is not
            // live.
            OutlinedTextField(
                value = text,
                onValueChange = { text = it.take(220) }, singleLine = true,
                enabled = chat.live,
                modifier = Modifier.weight(1f),
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = { Text(L.t("Typ een berichtje…")) },
            )
            Spacer(Modifier.width(6.dp))
            // The name is stored trimmed, but sendChatMessage gets the field value as typed. On
            // success the text and flash are cleared; sending returns to false either way. The
            // button needs a live chat, no send in progress and non-blank text.
            Button(
                onClick = {
                    // Zonder naam niet versturen.
                    if (name.isBlank()) { flash = L.t("Vul eerst je naam in."); return@Button }
                    sending = true; prefs.edit().putString("chat_name", name.trim()).apply()
                    scope.launch { sendChatMessage(model, stationId, chat, name, text, { flash = it }) { ok -> sending = false; if (ok) { text = ""; flash = null } } }
                },
                enabled = chat.live && !sending && text.isNotBlank(),
                contentPadding = PaddingValues(horizontal = 12.dp),
            ) { Text(L.t("Stuur")) }
        }
    }
}
