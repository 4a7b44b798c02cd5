package nl.evsator.app.cam

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Range
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.lang.reflect.Field
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.data.CamCfg
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.data.Track
import nl.evsator.app.i18n.L
import org.webrtc.Camera2Enumerator
import org.webrtc.CameraVideoCapturer
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.SurfaceTextureHelper
import org.webrtc.VideoFrame
import org.webrtc.VideoSink
import org.webrtc.VideoSource
import org.webrtc.VideoTrack

/**
 * De studiocam: camerabron, directe P2P-verbindingen naar kijkers en
 * doorgeven via andere kijkers als de directe plekken vol zijn.
 */
object CamEngine {

    enum class Phase { IDLE, PREVIEW, STARTING, LIVE, ERROR }

    data class State(
        val phase: Phase = Phase.IDLE,
        val message: String? = null,
        val viewers: Int = 0,
        val direct: Int = 0,
        val stations: List<String> = emptyList(),
        val since: Long = 0,          // live-sinds (klok)
        val front: Boolean = true,
        val quality: Int = 720,
        val snapshots: Int = 0,
        // live-reacties: label -> aantal
        val reactions: Map<String, Int> = emptyMap(),
        val limited: Boolean = false,
        val limitReason: String = "",
        val fps: Int = 0,                 // gemiddelde uitgaande FPS over de gemeten kijkers
        val chosenQuality: Int = 720,     // wat de streamer koos; quality is het huidige (auto) peil
        val autoQuality: Boolean = true,
        val torch: Boolean = false,
        val torchFailed: Boolean = false, // zaklamp lukte niet -> UI toont dat
        val caption: String = "",         // wat de streamer zelf onder in beeld wil
        val captionLive: String? = null,  // het onderschrift zoals de server het nu teruggeeft
        val chat: List<ChatMsg> = emptyList()
    )

    data class ChatMsg(val id: Long, val name: String, val text: String, val host: Boolean)

    /** De reactie-knopjes: sleutel -> emoji. */
    val REACTIONS = linkedMapOf(
        "hart" to "❤️", "vuur" to "🔥", "klap" to "👏", "lach" to "😂",
        "duim" to "👍", "muziek" to "🎶"
    )

    /** Eénmalige evenementen voor de UI (reactie-pop-ups). */
    private val _reactionEvents = MutableSharedFlow<String>(extraBufferCapacity = 64)
    val reactionEvents: SharedFlow<String> = _reactionEvents

    /** Losse live-chat-berichten voor de UI (alleen die vanaf het moment dat je live ging, niet de historie). */
    private val _chatEvents = MutableSharedFlow<ChatMsg>(extraBufferCapacity = 64)
    val chatEvents: SharedFlow<ChatMsg> = _chatEvents

    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Scope voor al het camwerk. SupervisorJob: één falende taak neemt de rest niet mee.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    internal lateinit var appContext: Context
    internal lateinit var api: StreamTopApi

    private var factory: PeerConnectionFactory? = null
    var eglBase: EglBase? = null
        private set
    private var capturer: CameraVideoCapturer? = null
    private var helper: SurfaceTextureHelper? = null
    private var source: VideoSource? = null
    private var track: VideoTrack? = null

    @Volatile internal var snapBusy = false
    @Volatile private var lastSnap = 0L

    // sessie
    internal var cfg: CamCfg? = null
    internal var mainId: Int = 0
    internal var token: String? = null
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Direct connections by peer id. nodes holds the relay model and waiting holds when each
     * unplaced peer first asked.
     */
    private val peers = ConcurrentHashMap<String, Viewer>()
    private val waiting = ConcurrentHashMap<String, Long>()
    private val nodes = ConcurrentHashMap<String, Node>()
    private var loopJob: Job? = null
    private var reactJob: Job? = null

    /** Hooguit elke 3 s een klein JPEG-frame uit de bron zolang je live bent. */
    private val snapSink = VideoSink { frame ->
        val now = System.currentTimeMillis()
        // No snapshot unless live, none while one is in progress, and at most one per 3000 ms.
        if (token == null || snapBusy || now - lastSnap < 3000L) return@VideoSink
        // Set before converting, so a failed conversion also waits the full 3 s.
        lastSnap = now
        snapBusy = true
        val jpeg = runCatching { frameToJpeg(frame) }.getOrNull()
        // Clears busy on failure, otherwise no later frame would be processed.
        if (jpeg == null) { snapBusy = false; return@VideoSink }
        scope.launch {
            try {
                sendSnapshot(jpeg)
            } finally {
                // finally guarantees the flag is cleared even if the update throws.
                snapBusy = false
            }
        }
    }

    /**
     * Een kijker in het lokale doorgeefmodel.
     *
     *   parent   = "host"  -> direct aan deze streamer
     *            = <peer>  -> via een andere kijker
     *   ok       = of deze kijker kan doorgeven
     *   cap      = hoeveel kijkers via deze kijker kunnen (0..5)
     */
    private class Node(
        var parent: String = "host", var ok: Boolean = false,
        var cap: Int = 0, val at: Long = System.currentTimeMillis()
    ) {
        // Tijdstip van het laatste rapport van deze kijker.
        var lastReport: Long = at
        /**
         * Set by a skip signal. pickRelay ignores the node until then.
         */
        var badUntil = 0L                 // tot wanneer deze kijker niet als doorgever gekozen wordt
    }

    internal class Viewer(val pc: PeerConnection, val since: Long = System.currentTimeMillis()) {
        /**
         * Written from WebRTC callbacks and read from coroutines.
         */
        @Volatile var connected: Boolean = false
    }

    /**
     * Used where the result of setting the remote answer is not checked.
     */
    private object NoopSdp : SdpObserver {
        override fun onCreateSuccess(p0: SessionDescription?) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(p0: String?) {}
        override fun onSetFailure(p0: String?) {}
    }

    // ---- init + camera ------------------------------------------------------------
    @Synchronized
    fun init(context: Context) {
        // factory marks init as done, so later calls are no-ops even with another context.
        if (factory != null) return
        appContext = context.applicationContext
        api = StreamTopApi.get(appContext)
        val q = CamPrefs.quality(appContext)
        _state.update { it.copy(front = CamPrefs.front(appContext), quality = q, chosenQuality = q,
            autoQuality = CamPrefs.auto(appContext), caption = CamPrefs.caption(appContext)) }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(appContext).createInitializationOptions())
        eglBase = EglBase.create()
        factory = PeerConnectionFactory.builder()
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(eglBase!!.eglBaseContext, true, false))
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(eglBase!!.eglBaseContext))
            .createPeerConnectionFactory()
    }

    /** Capture-resolutie per kwaliteitspeil. */
    private fun size(q: Int): Pair<Int, Int> = when (q) {
        360 -> 640 to 360
        480 -> 854 to 480
        else -> 1280 to 720
    }

    /** Open de camera en zet de track klaar (preview). Idempotent. */
    @Synchronized
    fun startPreview(context: Context) {
        init(context)
        // capturer marks the preview as open.
        if (capturer != null) return
        val f = factory ?: return
        val egl = eglBase ?: return
        val enumerator = Camera2Enumerator(appContext)
        // The preferred facing comes first, then any camera.
        val device = enumerator.deviceNames.firstOrNull { if (_state.value.front) enumerator.isFrontFacing(it) else enumerator.isBackFacing(it) }
            ?: enumerator.deviceNames.firstOrNull()
        if (device == null) {
            _state.update { it.copy(phase = Phase.ERROR, message = L.t("Geen camera gevonden.")) }
            return
        }
        val cap = enumerator.createCapturer(device, null)
        val h = SurfaceTextureHelper.create("EvsaTorCam", egl.eglBaseContext)
        val src = f.createVideoSource(false)
        cap.initialize(h, appContext, src.capturerObserver)
        val (w, hh) = size(_state.value.quality)
        cap.startCapture(w, hh, 24)
        val trk = f.createVideoTrack("evsator-cam", src)
        trk.addSink(snapSink)
        capturer = cap; helper = h; source = src; track = trk
        _state.update {
            // Only IDLE and ERROR move to PREVIEW, so STARTING and LIVE are kept. front follows
            // the device actually opened, since the fallback may pick the other facing.
            if (it.phase == Phase.IDLE || it.phase == Phase.ERROR)
                it.copy(phase = Phase.PREVIEW, message = null, front = enumerator.isFrontFacing(device))
            else it
        }
    }

    /** Renderers tappen dezelfde track. */
    fun addRenderer(sink: VideoSink) { track?.addSink(sink) }
    fun removeRenderer(sink: VideoSink) { track?.removeSink(sink) }

    fun switchCamera() {
        capturer?.switchCamera(CamSwitchHandler())
    }

    /** Kies de studio-kwaliteit: onthouden en meteen toepassen. */
    fun setQuality(q: Int) {
        _state.update { it.copy(chosenQuality = q) }
        // Before init the preference is not saved, but state still changes.
        if (::appContext.isInitialized) CamPrefs.saveQuality(appContext, q)
        applyQuality(q)
    }

    /** Auto-beeldkwaliteit aan/uit. Uit -> direct terug naar de gekozen kwaliteit. */
    fun setAutoQuality(on: Boolean) {
        _state.update { it.copy(autoQuality = on) }
        if (::appContext.isInitialized) CamPrefs.saveAuto(appContext, on)
        // Only reapplies when the live level differs from the chosen one.
        if (!on && _state.value.quality != _state.value.chosenQuality) applyQuality(_state.value.chosenQuality)
    }

    /** Zet het werkelijke beeldpeil: capture-formaat én de encoder-limieten per kijker. */
    private fun applyQuality(q: Int) {
        // Same level: no capture restart, only the encoder limits are reapplied.
        if (_state.value.quality == q) { peers.values.forEach { applyBitrate(it.pc) }; return }
        _state.update { it.copy(quality = q) }
        val (w, h) = size(q)
        // A failed format change is ignored, while state already shows the new level.
        try { capturer?.changeCaptureFormat(w, h, 24) } catch (_: Throwable) {}
        peers.values.forEach { applyBitrate(it.pc) }
        // Delayed 700 ms so the restarted capture session exists before the torch request.
        reapplyTorchLater()               // formaatwissel start de capture opnieuw
    }

    /** De zaklamp aan/uit (niet op de voorcamera). Lukt het niet (`applyTorch` geeft
     *  false) -> `torchFailed`, zodat de UI dat kan tonen. */
    fun setTorch(on: Boolean) {
        // A torch-on request on the front camera is ignored without changing state. Turning it off
        // is always allowed.
        if (_state.value.front && on) return
        val ok = applyTorch(on)
        // torch is true only when on and it succeeded. torchFailed is set only by a failed on, and
        // turning off clears both.
        _state.update { it.copy(torch = on && ok, torchFailed = on && !ok) }
    }

    /** Na een herstart van de capture de zaklamp opnieuw aanzetten. */
    private fun reapplyTorchLater() {
        if (!_state.value.torch) return
        scope.launch { delay(700); applyTorch(true) }
    }

    // ---- zaklamp zonder WebRTC-patch ------------------------------------------------
    // De flits moet op dezelfde herhalende CaptureRequest als AE/AF. Die zit in de
    // lopende Camera2-sessie van WebRTC; we halen de benodigde velden er met reflectie
    // uit. Lukt dat niet, dan geeft applyTorch false en breekt er niets.
    private fun field(cls: Class<*>?, name: String): Field {
        var c = cls
        while (c != null) {
            try { return c.getDeclaredField(name).apply { isAccessible = true } } catch (_: NoSuchFieldException) {}
            c = c.superclass
        }
        throw NoSuchFieldException(name)
    }

    /** Start de herhalende capture-request opnieuw met FLASH_MODE_TORCH of FLASH_MODE_OFF.
     *  Geeft true bij succes, false als de capture-sessie niet te bereiken is. */
    internal fun applyTorch(on: Boolean): Boolean = try {
        val cc = capturer ?: error("geen camera")
        // The capturer's private fields are read by name. Any missing field or wrong cast throws,
        // and the catch below turns that into false.
        val session = field(cc.javaClass, "currentSession").get(cc) ?: error("geen sessie")
        val sessionClass = session.javaClass

        val captureSession = field(sessionClass, "captureSession").get(session) as CameraCaptureSession
        val device = field(sessionClass, "cameraDevice").get(session) as CameraDevice
        val surface = field(sessionClass, "surface").get(session) as Surface
        // The handler is optional: without it the request is set from the calling thread.
        val camThread: Handler? = runCatching {
            field(sessionClass, "cameraThreadHandler").get(session) as? Handler
        }.getOrNull()

        val builder = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD)
        // Dezelfde FPS-reeks als de capture vastzetten.
        runCatching {
            // The session stores its framerate range in scaled units, so it is divided by
            // fpsUnitFactor. For example, 15000..30000 with a factor of 1000 gives 15..30.
            // coerceAtLeast(1) keeps the division defined. If any of these fields is missing, the
            // request is built without an FPS range.
            val format = field(sessionClass, "captureFormat").get(session)!!
            val framerate = format.javaClass.getField("framerate").get(format)!!
            val factor = field(sessionClass, "fpsUnitFactor").getInt(session).coerceAtLeast(1)
            val min = framerate.javaClass.getField("min").getInt(framerate) / factor
            val max = framerate.javaClass.getField("max").getInt(framerate) / factor
            builder.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(min, max))
        }
        builder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON)
        builder.set(CaptureRequest.CONTROL_AE_LOCK, false)
        builder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO)
        builder.set(CaptureRequest.FLASH_MODE,
            if (on) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
        builder.addTarget(surface)
        val request = builder.build()

        // On the camera thread the call is only posted and true is returned right away, because a
        // failure inside the posted block is swallowed. Without a handler it runs here, and a
        // failure makes applyTorch return false.
        if (camThread != null) camThread.post { runCatching { captureSession.setRepeatingRequest(request, null, camThread) } }
        else captureSession.setRepeatingRequest(request, null, null)
        true
    } catch (_: Throwable) {
        false
    }

    /** Eén regel tekst onder in beeld (max. 120 tekens). Gaat mee met de poll en wordt
     *  onthouden voor de volgende keer. */
    fun setCaption(text: String) {
        // Whitespace runs collapse to one space, then trim, then a cap of 120 chars: "  a\n\n b "
        // becomes "a b".
        _state.update { it.copy(caption = text.replace(Regex("\\s+"), " ").trim().take(120)) }
        if (::appContext.isInitialized) CamPrefs.saveCaption(appContext, _state.value.caption)
    }

    /** Maximale bitrate per kwaliteitspeil. */
    private fun bitrate(): Int = when (_state.value.quality) {
        360 -> 450_000
        480 -> 800_000
        else -> 1_500_000
    }
    internal fun applyBitrate(pc: PeerConnection) {
        try {
            // Bitrate en framerate van de eerste encoding per zender begrenzen.
            for (s in pc.senders) {
                val p = s.parameters
                p.encodings.firstOrNull()?.apply {
                    // Only the first encoding per sender is limited. 24 fps matches the capture
                    // rate.
                    maxBitrateBps = bitrate()
                    maxFramerate = 24
                }
                // The changed parameters only take effect when written back to the sender.
                s.parameters = p
            }
        } catch (_: Throwable) {}
    }

    // ---- live gaan --------------------------------------------------------------
    suspend fun goLive(config: CamCfg, main: Int, also: List<Int>, asDj: Int?, force: Boolean = false): String? {
        if (track == null) return L.t("De camera staat nog niet aan.")
        cfg = config; mainId = main
        _state.update { it.copy(phase = Phase.STARTING, message = L.t("Live gaan…")) }
        val f = mutableMapOf("action" to "start", "stream_id" to main.toString(), "csrf_token" to config.csrf)
        if (also.isNotEmpty()) f["also"] = also.joinToString(",")
        if (asDj != null && asDj > 0) f["as_dj"] = asDj.toString()
        if (force) f["force"] = "1"

        val j = api.camPost(f)
        if (bool(j, "ok") != true) {
            val err = str(j, "error")
                ?: if (bool(j, "net") == true) L.t("Geen verbinding met de server.")
                   else L.t("Live gaan lukte niet.")
            _state.update { it.copy(phase = Phase.PREVIEW, message = err) }
            // The BUSY: prefix tells the caller that a forced retry is possible.
            if (bool(j, "busy") == true && bool(j, "canForce") == true) return "BUSY:$err"
            return err
        }
        token = str(j, "token")
        val stations = (j["stations"] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }.orEmpty()
        // The server may override how many directs are allowed.
        j["max"]?.jsonPrimitive?.intOrNull?.let { cfg = config.copy(max = it) }

        // Health is reset, so limits from an earlier session do not carry over.
        peers.clear(); nodes.clear(); waiting.clear(); health = Health()   // verse sessie
        _state.update { it.copy(phase = Phase.LIVE, message = null, viewers = 0, direct = 0,
            stations = stations, since = System.currentTimeMillis(), reactions = emptyMap(),
            limited = false, fps = 0) }
        loopJob?.cancel()
        loopJob = scope.launch { pollLoop() }
        reactJob?.cancel()
        reactJob = scope.launch { reactLoop() }
        Track.ev(appContext, "cam_start", main, stations.joinToString(", ").take(120))
        healthJob?.cancel()
        healthJob = scope.launch {
            // Stops by itself once token is cleared.
            while (token != null) { runCatching { checkHealth() }; delay(10_000) }
        }
        chatJob?.cancel()
        // A zero cursor makes the next poll count as backlog, not as new messages.
        chatAfter = 0L
        _state.update { it.copy(chat = emptyList()) }
        chatJob = scope.launch { chatLoop() }
        return null
    }

    fun stopLive(release: Boolean = false) {
        loopJob?.cancel(); loopJob = null
        reactJob?.cancel(); reactJob = null
        healthJob?.cancel(); healthJob = null
        chatJob?.cancel(); chatJob = null
        waiting.clear()
        val c = cfg; val t = token
        // Cleared before closing peers, so pending offer coroutines see no token and send nothing.
        token = null
        peers.values.forEach { runCatching { it.pc.close() }; runCatching { it.pc.dispose() } }
        peers.clear(); nodes.clear()
        if (c != null && t != null) {
            // Eén samenvattend event per uitzending, niet per poging.
            val min = ((System.currentTimeMillis() - _state.value.since) / 60000).coerceAtLeast(0)
            Track.ev(appContext, "cam_stop", mainId, "na $min min, ${_state.value.viewers} kijkers")
            scope.launch {
                runCatching { api.camPost(mapOf("action" to "stop", "stream_id" to mainId.toString(), "csrf_token" to c.csrf, "token" to t)) }
            }
        }
        _state.update { it.copy(
            phase = if (release) Phase.IDLE else Phase.PREVIEW,
            viewers = 0, direct = 0,
        ) }
        if (release) releaseCamera()
    }

    /** Geeft de camera vrij, maar niet zolang er een live-sessie loopt. */
    @Synchronized
    fun releaseCamera() {
        // Refused while a session is live.
        if (token != null) return
        runCatching { capturer?.stopCapture() }
        capturer?.dispose(); capturer = null
        track?.dispose(); track = null
        source?.dispose(); source = null
        helper?.dispose(); helper = null
        if (_state.value.phase == Phase.PREVIEW) _state.update { it.copy(phase = Phase.IDLE) }
    }

    fun isLive(): Boolean = token != null

    // ---- poll: signalen + kijkerstelling -------------------------------------------
    internal suspend fun pollLoop() {
        var fails = 0
        while (scope.isActive) {
            // Clearing token ends the loop on its next round.
            val t = token ?: break
            val c = cfg ?: break
            // Pruning first keeps the viewer count sent with this poll free of dead nodes.
            pruneNodes()
            val j = api.camPost(mapOf(
                "action" to "hpoll", "stream_id" to mainId.toString(),
                "csrf_token" to c.csrf, "token" to t, "viewers" to totalViewers().toString(),
                "caption" to _state.value.caption))
            if (bool(j, "ok") == true) {
                (j["signals"] as? JsonArray)?.forEach { el ->
                    val o = el as? JsonObject ?: return@forEach
                    val peer = str(o, "peer") ?: return@forEach
                    val kind = str(o, "kind") ?: return@forEach
                    handleSignal(peer, kind, str(o, "payload"))
                }
                // Onderschrift zoals de server het nu teruggeeft; alleen bij wijziging bijwerken.
                val cur = str(j, "caption")
                if (cur != _state.value.captionLive) _state.update { it.copy(captionLive = cur) }
                // Kijkers die wachtten krijgen nu misschien een plek.
                for (k in waiting.keys.toList())
                    // Only peers not yet placed are retried. retry = true keeps an existing direct
                    // connection.
                    if (!nodes.containsKey(k) && !peers.containsKey(k)) onJoin(k, true)
                fails = 0
                _state.update { it.copy(message = null) }
            } else if (bool(j, "lost") == true) {
                // Iemand anders heeft de studiocam overgenomen: meteen stoppen.
                _state.update { it.copy(message = L.t(
                    "Je uitzending is gestopt: iemand anders heeft de studiocam overgenomen.")) }
                // stopLive cancels this loop's own job, and the break ends the current round.
                stopLive(release = false)
                break
            } else {
                fails++
                _state.update { it.copy(message = if (bool(j, "net") == true)
                    L.t("Verbinding hapert… (blijft proberen)")
                    else str(j, "error") ?: L.t("Verbinding hapert…")) }
                // Na drie mislukte polls zonder netwerkfout de sessie laten controleren.
                if (fails >= 3 && bool(j, "net") != true) {
                    runCatching { api.me() }
                }
            }
            updateCount()
            delay(1200)
        }
    }

    private fun handleSignal(peer: String, kind: String, payload: String?) {
        when (kind) {
            "join" -> onJoin(peer)
            "answer" -> peers[peer]?.let { v ->
                val sdp = payload?.let { runCatching { json.parseToJsonElement(it).jsonObject["sdp"]?.jsonPrimitive?.content }.getOrNull() }
                // An answer without usable sdp drops the viewer. Answers for unknown peers are
                // ignored.
                if (sdp == null) dropViewer(peer)
                else v.pc.setRemoteDescription(NoopSdp, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "rep" -> onRep(peer, payload)
            "skip" -> {
                // De doorgever "bad" werkte niet: een minuut overslaan en de kijker opnieuw plaatsen.
                val bad = payload?.let { runCatching { json.parseToJsonElement(it).jsonObject["bad"]?.jsonPrimitive?.content }.getOrNull() }
                // The bad relay is skipped for 60 s. onJoin without retry also drops any direct
                // connection of the peer.
                if (bad != null) nodes[bad]?.let { it.badUntil = System.currentTimeMillis() + 60_000 }
                onJoin(peer)
            }
            "bye" -> { dropViewer(peer); nodes.remove(peer); waiting.remove(peer) }
        }
    }

    /** Rapport van een kijker: of hij kan doorgeven ("ok"), hoeveel kijkers ("c", 0..5)
     *  en via wie hij zelf kijkt ("p"). */
    private fun onRep(peer: String, payload: String?) {
        val o = payload?.let { runCatching { json.parseToJsonElement(it).jsonObject }.getOrNull() }
            ?: JsonObject(emptyMap())
        val node = nodes.getOrPut(peer) { Node() }
        val ok = (o["ok"] as? JsonPrimitive)?.let {
            // ok accepts a JSON boolean or the number 1. Anything else is false.
            it.booleanOrNull ?: (it.intOrNull == 1)
        } ?: false
        node.ok = ok
        // A missing or out-of-range capacity is clamped to 0..5.
        node.cap = ((o["c"] as? JsonPrimitive)?.intOrNull ?: 0).coerceIn(0, 5)
        node.lastReport = System.currentTimeMillis()
        // The parent is only taken as "host" or 16 lowercase hex chars. Anything else keeps the
        // previous parent.
        str(o, "p")?.let { p -> if (p == "host" || p.matches(Regex("^[a-f0-9]{16}$"))) node.parent = p }
    }

    /** Ruimt knopen op die nooit goed rapporteerden (40s) of stil vielen (70s), en
     *  directe kijkers die na 30s nog niet verbonden zijn. */
    private fun pruneNodes() {
        val now = System.currentTimeMillis()
        val dead = nodes.filter { (_, n) ->
            !n.ok && now - n.at > 40_000 || n.ok && now - n.lastReport > 70_000
        }.keys
        for (k in dead) { nodes.remove(k); dropViewer(k) }
        val stale = peers.filter { (_, v) -> !v.connected && now - v.since > 30_000 }.keys
        for (k in stale) dropViewer(k)
    }

    /** Aantal stappen tot de host (max. 30; 99 als de keten onderweg breekt). */
    private fun depth(id: String?): Int {
        // The hop limit stops a parent cycle from looping forever. After 30 hops the count so far
        // is returned. Example: A -> B -> host gives depth(A) = 2.
        var cur = id; var d = 0; var hops = 0
        while (cur != null && cur != "host" && hops++ < 30) {
            // A missing link returns 99, so a broken chain fails the relayDepth check unless that
            // is above 99.
            val n = nodes[cur] ?: return 99
            d++
            cur = n.parent
        }
        return d
    }
    private fun kidsOf(id: String): Int = nodes.values.count { it.parent == id }
    private fun isUnder(start: String, v: String): Boolean {
        var cur: String? = start; var hops = 0
        // True when v lies on the chain from start up to the host, start included.
        while (cur != null && cur != "host" && hops++ < 30) { if (cur == v) return true; cur = nodes[cur]?.parent }
        return false
    }

    private fun onJoin(peer: String, retry: Boolean = false) {
        val c = cfg ?: return
        // A fresh join from a peer that already has a direct connection replaces it. Retries keep
        // the existing one.
        if (!retry && peers.containsKey(peer)) dropViewer(peer)
        val now = System.currentTimeMillis()
        // The capacity from an earlier report is kept, but ok stays false until the viewer reports
        // again.
        val node = Node(parent = "host", ok = false, cap = nodes[peer]?.cap ?: 0, at = now)
        if (peers.size < directCap()) {
            waiting.remove(peer); nodes[peer] = node; addViewer(peer); return
        }
        val t = token ?: return
        val relay = pickRelay(peer)
        if (relay != null) {
            waiting.remove(peer)
            // The node is placed in the model before the server is told, so the next pickRelay
            // already sees the child.
            node.parent = relay; nodes[peer] = node
            scope.launch {
                runCatching {
                    api.camPost(mapOf("action" to "relay", "stream_id" to mainId.toString(), "csrf_token" to c.csrf,
                        "token" to t, "peer" to peer, "via" to relay))
                }
            }
            return
        }
        // Geen plek: laten wachten; na 15s opgeven.
        val since = waiting.getOrPut(peer) { now }
        if (now - since >= 15_000L) {
            waiting.remove(peer); nodes.remove(peer)
            scope.launch {
                runCatching {
                    api.camPost(mapOf("action" to "full", "stream_id" to mainId.toString(), "csrf_token" to c.csrf,
                        "token" to t, "peer" to peer))
                }
            }
        }
    }

    /** Kies de ondiepste doorgever met ruimte (binnen de maximale diepte); bij gelijke
     *  diepte de minst belaste. Nooit een kijker die zelf onder [peer] hangt. */
    private fun pickRelay(peer: String): String? {
        val c = cfg ?: return null
        var best: String? = null; var bd = 99; var bc = 99
        val now = System.currentTimeMillis()
        for ((v, n) in nodes) {
            if (v == peer || !n.ok || n.cap <= 0 || n.badUntil > now) continue
            // Skips candidates that hang below peer, since relaying through them would make a
            // parent cycle.
            if (isUnder(v, peer)) continue
            val kids = kidsOf(v)
            if (kids >= n.cap) continue
            val d = depth(v)
            if (d >= c.relayDepth) continue
            // Ties on depth go to fewer children. With A at depth 1 with 2 kids and B at depth 1
            // with 1 kid, B wins.
            if (d < bd || (d == bd && kids < bc)) { best = v; bd = d; bc = kids }
        }
        return best
    }
    /** Maximaal aantal directe kijkers; bij beperkte zendcapaciteit niet meer dan er nu
     *  verbonden zijn (minstens 2). */
    private fun directCap(): Int {
        val cap = cfg?.max?.coerceAtLeast(1) ?: 6
        return if (!health.limited) cap
        else maxOf(2, minOf(cap, peers.values.count { it.connected }))
    }

    /** Uitgaande FPS en beperkingsreden van één verbinding; null als dat niet binnen 2 s lukt. */
    private suspend fun statsOf(pc: PeerConnection): Pair<Double, String>? =
        withTimeoutOrNull(2000) {
            suspendCancellableCoroutine<Pair<Double, String>?> { cont ->
                pc.getStats(RTCStatsCollectorCallback { report ->
                    val out = report.statsMap.values.firstOrNull {
                        it.type == "outbound-rtp" && it.members["kind"] == "video"
                    }
                    val result = out?.let {
                        ((it.members["framesPerSecond"] as? Number)?.toDouble() ?: 0.0) to
                            ((it.members["qualityLimitationReason"] as? String) ?: "none")
                    }
                    // The isActive check prevents resuming after the 2 s timeout has cancelled the
                    // wait. The result is null when no outbound video stream is reported.
                    if (cont.isActive) cont.resume(result)
                })
            }
        }

    private var healthJob: Job? = null
    @Volatile private var health = Health()
    /**
     * Fields are mutated in place by checkHealth. goLive and the empty case replace the whole
     * object.
     */
    private data class Health(var limited: Boolean = false, var bad: Int = 0, var good: Int = 0)

    private var chatJob: Job? = null
    /** Chat-poll-cursor: hoogste ontvangen id; 0 = nog geen poll gedaan. */
    @Volatile private var chatAfter: Long = 0

    internal suspend fun chatLoop() {
        var tick = 0
        while (token != null) {
            pollChat()
            // Elke 12e ronde ook de verzoek-meldingen controleren.
            if (tick % 12 == 0) runCatching { RequestAlerts.check(appContext) }
            tick++
            delay(2500)
        }
    }

    private suspend fun pollChat() {
        val j = api.camChat(mainId, chatAfter)
        if (bool(j, "ok") != true) return
        // De allereerste poll vult de backlog maar komt NIET als "nieuw bericht"
        // in beeld; daarna wél.
        val firstPoll = chatAfter == 0L
        val items = (j["items"] as? JsonArray)?.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = (o["id"] as? JsonPrimitive)?.content ?: return@mapNotNull null
            ChatMsg(
                id = id.toLongOrNull() ?: return@mapNotNull null,
                name = str(o, "name") ?: L.t("Kijker"),
                text = str(o, "text") ?: "",
                host = bool(o, "host") == true,
            )
        }.orEmpty()
        val gone = (j["gone"] as? JsonArray)?.mapNotNull {
            (it as? JsonPrimitive)?.content?.toLongOrNull()
        }?.toSet().orEmpty()
        // The cursor never moves back. A missing last leaves it unchanged.
        chatAfter = maxOf(chatAfter, (j["last"] as? JsonPrimitive)?.content?.toLongOrNull() ?: chatAfter)
        if (items.isEmpty() && gone.isEmpty()) return
        // Alleen berichten die er nog niet waren zijn nieuw (dedupe op id).
        val haveIds = _state.value.chat.map { it.id }.toSet()
        val fresh = items.filter { it.id !in haveIds }
        _state.update { st ->
            // Wis weggehaalde berichten en bewaar alleen de laatste 200 voor het scherm.
            st.copy(chat = (st.chat + fresh).filter { it.id !in gone }.takeLast(200))
        }
        // tryEmit drops the event when the 64-slot buffer is full.
        if (!firstPoll) fresh.forEach { _chatEvents.tryEmit(it) }
    }

    /** Stuur een bericht als host. Geeft null bij succes, anders de foutmelding. */
    suspend fun chatSay(text: String): String? {
        if (token == null) return L.t("Je bent niet live.")
        val r = api.camChatSay(mainId, text)
        // Polls right away so the sent message appears without waiting for the next round.
        if (r.ok) { pollChat(); return null }   // meteen laten verschijnen
        return r.error ?: L.t("Versturen lukte niet.")
    }

    /** Verwijder een bericht; met [block] ook de afzender blokkeren. */
    suspend fun chatDelete(id: Long, block: Boolean): Boolean {
        val ok = api.camChatDel(mainId, id, block).ok
        // Removed locally at once instead of waiting for the next poll.
        if (ok) _state.update { it.copy(chat = it.chat.filter { m -> m.id != id }) }
        return ok
    }

    internal suspend fun checkHealth() {
        val live = System.currentTimeMillis()
        // Alleen directe kijkers die al langer dan 15 s verbonden zijn tellen mee.
        val list = peers.filter { (_, v) -> v.connected && live - v.since > 15_000 }.map { it.key }
        // With no viewer past the 15 s warm-up, health starts over.
        if (list.isEmpty()) { health = Health(); _state.update { it.copy(limited = false, fps = 0) }; return }
        val ss = list.mapNotNull { peers[it]?.let { v -> statsOf(v.pc) } }
        // If every stats call timed out, the counters stay as they were.
        if (ss.isEmpty()) return
        // Plain mean over measured connections: 20 and 10 fps give 15.
        val fps = (ss.sumOf { it.first } / ss.size).toInt()
        val worker = ss.filter { it.second != "none" }
        // cpu is chosen if any connection reports it; every other case, including no limit at all,
        // yields bandwidth.
        val reason = if (worker.any { it.second == "cpu" }) "cpu" else "bandwidth"
        // ok needs at least 12 fps, and either fewer than half of the connections limited or at
        // least 18 fps. With 4 connections, (4+1)/2 = 2, so at most 1 may be limited.
        val ok = fps >= 12 && (worker.size < (ss.size + 1) / 2 || fps >= 18)
        // Beperkt na 2 slechte rondes, weer vrij na 4 goede.
        val h = health
        if (!ok) { h.bad++; h.good = 0 } else { h.good++; h.bad = 0 }
        // Hysteresis: 2 bad rounds in a row set limited, and only 4 good rounds in a row clear it.
        if (!h.limited && h.bad >= 2) h.limited = true
        if (h.limited && h.good >= 4) h.limited = false
        // Auto-beeldkwaliteit: na 3 slechte rondes een peil omlaag, na 10 goede een peil
        // omhoog, maar nooit boven het gekozen peil.
        val st = _state.value
        if (st.autoQuality) {
            // An unknown current quality counts as the lowest step.
            val steps = listOf(360, 480, 720); val cur0 = steps.indexOf(st.quality).coerceAtLeast(0)
            // The counter is reset after a step, so the next step needs a new run of rounds.
            if (h.bad >= 3 && cur0 > 0) { applyQuality(steps[cur0 - 1]); h.bad = 0 }
            else if (h.good >= 10 && st.quality < st.chosenQuality) {
                val chosenIdx = steps.indexOf(st.chosenQuality).coerceAtLeast(0)
                // One step up, never past the chosen step. Going from 360 with 720 chosen gives
                // 480.
                applyQuality(steps[minOf(chosenIdx, cur0 + 1)]); h.good = 0
            }
        }
        // Bij erg lage FPS de nieuwste directe kijker loslaten als die via een doorgever kan.
        if (h.limited && fps < 8 && list.size > 2) {
            // The newest direct viewer is the one with the largest since. It is only dropped when
            // pickRelay finds a place for it.
            val weak = list.maxByOrNull { peers[it]?.since ?: 0L }
            if (weak != null && pickRelay(weak) != null) dropViewer(weak)
        }
        _state.update { it.copy(limited = h.limited, limitReason = reason, fps = fps) }
    }

    internal suspend fun reactLoop() {
        var after = 0L
        var polled = false   // after stays 0 when the first poll has no reactions
        val seen = mutableSetOf<Long>()
        while (token != null) {
            val j = api.camReact(mainId, after)
            if (bool(j, "ok") == true) {
                val last = (j["last"] as? JsonPrimitive)?.content?.toLongOrNull() ?: after
                // Niet de eerste poll: daar zitten reacties van vóór het live
                // gaan in, die willen we niet knallen.
                if (polled) {
                    (j["items"] as? JsonArray)?.forEach { el ->
                        val o = el as? JsonObject ?: return@forEach
                        val id = (o["id"] as? JsonPrimitive)?.content?.toLongOrNull() ?: return@forEach
                        // seen prevents showing the same reaction twice across polls. Unknown keys
                        // are ignored.
                        if (seen.add(id)) str(o, "k")?.let { k -> REACTIONS[k]?.let { _reactionEvents.tryEmit(it) } }
                    }
                }
                after = maxOf(after, last); polled = true
                (j["counts"] as? JsonObject)?.let { c ->
                    val counts = c.mapNotNull { (k, v) ->
                        ((v as? JsonPrimitive)?.intOrNull)?.let { k to it }
                    }.toMap()
                    // Counts replace the whole map each poll.
                    _state.update { it.copy(reactions = counts) }
                }
            }
            delay(2000)
        }
    }

    private fun iceServers(c: CamCfg): List<PeerConnection.IceServer> =
        c.ice.mapNotNull { o ->
            val urls = when (val u = o["urls"]) {
                is JsonArray -> u.mapNotNull { (it as? JsonPrimitive)?.content }
                is JsonPrimitive -> listOf(u.content)
                else -> emptyList()
            }
            // Entries without urls are skipped. A missing username or credential becomes an empty
            // string.
            if (urls.isEmpty()) null
            else PeerConnection.IceServer.builder(urls)
                .setUsername(str(o, "username") ?: "").setPassword(str(o, "credential") ?: "").createIceServer()
        }

    // ---- kijkers -------------------------------------------------------------------
    private fun addViewer(peer: String) {
        val f = factory ?: return
        val c = cfg ?: return
        val trk = track ?: return
        val rtc = PeerConnection.RTCConfiguration(iceServers(c)).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            bundlePolicy = PeerConnection.BundlePolicy.MAXBUNDLE
            rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
            // Gather once and wait for COMPLETE below: candidates travel inside the single offer,
            // which is why onIceCandidate is ignored.
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
        }
        // A holder lets the observer reach the Viewer, which can only be built after the
        // PeerConnection exists.
        val v = arrayOfNulls<Viewer>(1)
        val ready = CompletableDeferred<Unit>()
        val pc = f.createPeerConnection(rtc, ViewerPeerObserver(ready, v, peer)) ?: return
        val vm = Viewer(pc); v[0] = vm; peers[peer] = vm
        pc.addTrack(trk, listOf("evsator"))
        scope.launch {
            // Offer maken, lokaal zetten, op de ICE-kandidaten wachten en naar de kijker sturen.
            val offer = pc.awaitCreateOffer()
            // A dropped viewer's connection is already disposed and must not be used again.
            if (peers[peer]?.pc !== pc) return@launch
            if (offer == null || !pc.awaitSetLocal(offer)) {
                // Identity check: a replacement connection for the same peer is left alone.
                if (peers[peer]?.pc === pc) dropViewer(peer)
                return@launch
            }
            // After 5 s the offer goes out with whatever candidates were gathered so far.
            withTimeoutOrNull(5000) { ready.await() }
            if (peers[peer]?.pc !== pc) return@launch
            applyBitrate(pc)
            // If live ended in the meantime, no offer is sent.
            val t = token ?: return@launch
            // localDescription carries the gathered candidates. The bare offer is only a fallback.
            val sdp = pc.localDescription?.description ?: offer.description
            runCatching {
                api.camPost(mapOf("action" to "signal", "stream_id" to mainId.toString(), "csrf_token" to c.csrf,
                    "token" to t, "peer" to peer, "kind" to "offer",
                    "payload" to JsonObject(mapOf("sdp" to JsonPrimitive(sdp))).toString()))
            }
        }
        updateCount()
    }

    internal fun dropViewer(peer: String) {
        val v = peers.remove(peer) ?: return
        runCatching { v.pc.close() }
        // Disposed on the scope, as the connection's own observer callback also drops viewers.
        scope.launch { runCatching { v.pc.dispose() } }
        updateCount()
    }
    private fun totalViewers(): Int =
        peers.values.count { it.connected } + nodes.count { (v, n) -> n.parent != "host" && !peers.containsKey(v) }
    internal fun updateCount() { _state.update { it.copy(viewers = totalViewers(), direct = peers.values.count { v -> v.connected }) } }

    // ---- snapshot: klein JPEG-frame uit de camerabron -------------------------------
    private fun frameToJpeg(frame: VideoFrame): ByteArray? {
        // The I420 copy is released in finally on every path, including early returns.
        val i420 = frame.buffer.toI420() ?: return null
        try {
            val w = i420.width; val h = i420.height
            // Chroma planes round up: a 641x361 frame has 321x181 chroma.
            val cw = (w + 1) / 2; val ch = (h + 1) / 2
            // Example 640x360: 230400 Y bytes plus 2*320*180 = 115200 interleaved VU bytes, so
            // 345600 in total.
            val nv21 = ByteArray(w * h + 2 * cw * ch)
            // A duplicate is used so moving its position leaves the frame's own buffer untouched.
            // U and V use absolute gets instead.
            val y = i420.dataY.duplicate()
            val u = i420.dataU; val v = i420.dataV
            var p = 0
            // Copies row by row because strideY can exceed the width.
            for (row in 0 until h) { y.position(row * i420.strideY); y.get(nv21, p, w); p += w }
            // Interleaves V and U per chroma pixel.
            for (row in 0 until ch) {
                for (col in 0 until cw) {
                    nv21[p++] = v.get(row * i420.strideV + col)   // NV21 = Y, dan V, dan U
                    nv21[p++] = u.get(row * i420.strideU + col)
                }
            }
            val out = ByteArrayOutputStream()
            YuvImage(nv21, ImageFormat.NV21, w, h, null)
                .compressToJpeg(Rect(0, 0, w, h), 85, out)
            val bm = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size()) ?: return null
            // Klein houden: langste zijde hooguit 640 px, en rechtop draaien.
            val scale = minOf(1f, 640f / maxOf(w, h))
            val mat = Matrix().apply { postScale(scale, scale); postRotate(frame.rotation.toFloat()) }
            val sm = Bitmap.createBitmap(bm, 0, 0, bm.width, bm.height, mat, true)
            val so = ByteArrayOutputStream()
            sm.compress(Bitmap.CompressFormat.JPEG, 72, so)
            // createBitmap can return the same bitmap for an identity matrix, so it is recycled
            // only once.
            if (sm !== bm) sm.recycle()
            bm.recycle()
            return so.toByteArray()
        } finally { i420.release() }
    }

    internal suspend fun PeerConnection.awaitCreateOffer(): SessionDescription? =
        suspendCancellableCoroutine { cont ->
            createOffer(object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription?) { if (cont.isActive) cont.resume(sdp) }
                override fun onCreateFailure(error: String?) { if (cont.isActive) cont.resume(null) }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }, MediaConstraints())
        }

    internal suspend fun PeerConnection.awaitSetLocal(sdp: SessionDescription): Boolean =
        suspendCancellableCoroutine { cont ->
            setLocalDescription(object : SdpObserver {
                override fun onCreateSuccess(p0: SessionDescription?) {}
                override fun onCreateFailure(p0: String?) {}
                override fun onSetSuccess() { if (cont.isActive) cont.resume(true) }
                override fun onSetFailure(error: String?) { if (cont.isActive) cont.resume(false) }
            }, sdp)
        }

    /** Tekstwaarde van een veld; een JSON-null telt als afwezig. */
    private fun str(o: JsonObject, k: String): String? {
        val p = o[k] as? JsonPrimitive ?: return null
        // A JSON null is a non-string primitive with content "null". A quoted "null" string is
        // kept.
        if (!p.isString && p.content == "null") return null
        return p.content
    }

    /**
     * null when missing or not a boolean, and callers compare with true, so that counts as not ok.
     */
    internal fun bool(o: JsonObject, k: String): Boolean? = (o[k] as? JsonPrimitive)?.booleanOrNull

}
