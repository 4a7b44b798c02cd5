package nl.evsator.app.playback

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.annotation.OptIn
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import nl.evsator.app.i18n.L

/**
 * Brug tussen de UI en de [PlaybackService]. Alle afspeelopdrachten gaan via
 * de [MediaController] (en dus via de service), of naar het Cast-apparaat als
 * dat verbonden is. Wat de speler weet, komt als één stroom van toestand; de
 * UI is alleen een spiegel daarvan.
 */
@OptIn(UnstableApi::class)
class PlayerConnection(private val context: Context) {

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state.asStateFlow()

    /** Cast-verbinding; zolang die staat, gaat afspelen naar het kastje. */
    val cast = CastManager(context)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Opdrachten worden onthouden tot de connectie klaar is, zodat er niets
     * verloren gaat omdat het indrukken sneller ging dan het opzetten van de
     * verbinding.
     */
    private var controller: MediaController? = null
    private var future: ListenableFuture<MediaController>? = null
    private val pending = mutableListOf<(MediaController) -> Unit>()

    /** Reserve-stream die één keer wordt geprobeerd als de hoofdstream faalt. */
    private var fallback: String? = null

    /** Of er deze keer al iets speelde. */
    private var hadPlayed = false

    /** De stream die naar een Cast-apparaat gaat. */
    private var castUrl: String? = null

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) hadPlayed = true
            if (_state.value.castDevice == null) {
                // Pausing keeps an error visible; only actual playback clears it. While casting,
                // local player events must not overwrite the cast state.
                _state.update { it.copy(isPlaying = isPlaying, error = if (!isPlaying) it.error else null) }
            }
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            // Zolang we aan het casten zijn, bepaalt de lokale speler de stand niet.
            if (_state.value.castDevice != null) return
            _state.update { it.copy(isBuffering = playbackState == Player.STATE_BUFFERING) }
        }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) {
            // Alleen een echte titel, niet leeg en niet de zendernaam zelf.
            val title = mediaMetadata.title?.toString()
                ?.takeIf { it.isNotBlank() && it != _state.value.stationName }
            // A missing or rejected title keeps the previous one. streamTitle is cleared only when
            // play or stop replaces the whole state.
            if (title != null) _state.update { it.copy(streamTitle = title) }
        }

        override fun onPlayerError(error: PlaybackException) {
            // Eén keer terugvallen op de reserve-stream, daarna geven we het op.
            val backup = fallback
            val current = _state.value
            // Clearing fallback before restarting makes a second error fall through to the message
            // below instead of looping. startItem also resets hadPlayed, so if the backup fails
            // before playing, the error code is shown.
            if (backup != null && current.stationId != null) {
                fallback = null
                startItem(current.stationId, current.stationName ?: "", backup, current.logoUrl)
                return
            }

            // Speelde het al, dan melden we dat er opnieuw wordt verbonden;
            // anders tonen we de foutcode.
            val brief = hadPlayed
            // After earlier playback the state reads as buffering with a reconnect message. No
            // retry is started here.
            _state.update {
                it.copy(
                    isPlaying = false,
                    isBuffering = brief,
                    error = if (brief) L.t("📶 Verbinding kwijt, opnieuw verbinden…")
                    else L.t("Afspelen lukt niet ({0}).", error.errorCodeName.removePrefix("ERROR_CODE_").lowercase()),
                )
            }
        }
    }

    init {
        cast.onConnected = {
            val keep = _state.value
            controller?.pause()
            _state.update { it.copy(isBuffering = false, castDevice = cast.state.value.deviceName ?: "tv") }
            // Stond er een station klaar, dan gaat dat naar het kastje.
            val url = castUrl
            if (keep.stationId != null && url != null) {
                // After stop() the stationId is null, so the old castUrl is not loaded.
                cast.load(url, keep.stationName ?: "", null, keep.logoUrl)
            }
        }
        cast.onDisconnected = {
            _state.update { it.copy(isPlaying = false, castDevice = null) }
        }
        scope.launch {
            // Speelstand en apparaatnaam van het kastje volgen.
            cast.state.collect { cast ->
                if (cast.connected) {
                    // Only while connected; the disconnect is handled by onDisconnected.
                    _state.update { it.copy(isPlaying = cast.playing, castDevice = cast.deviceName ?: "tv") }
                }
            }
        }
    }

    /** Verbindt met de service zodra dat kan; wacht niet op het antwoord. */
    fun connect() {
        // release() clears future, so a later connect builds a new controller.
        if (future != null) return
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val f = MediaController.Builder(context, token).buildAsync()
        future = f
        f.addListener({
            val ctrl = runCatching { f.get() }.getOrNull()
            if (ctrl == null) {
                // A failed build leaves no future behind, so the next command connects again.
                if (future === f) future = null
                return@addListener
            }
            controller = ctrl
            ctrl.addListener(listener)

            // Speelt de service al iets, dan de stand daarvan overnemen.
            val extras = ctrl.mediaMetadata.extras
            // Service state is adopted only when no station is known yet, so a play() issued while
            // connecting is not overwritten.
            if (ctrl.mediaItemCount > 0 && _state.value.stationId == null) {
                _state.update {
                    // Bundle.getInt yields 0 for a missing key, so ids of 0 or below count as
                    // absent.
                    val live = extras?.getInt(EXTRA_ID) ?: 0
                    it.copy(
                        stationId = if (live > 0) live else it.stationId,
                        stationName = ctrl.mediaMetadata.station?.toString(),
                        logoUrl = ctrl.mediaMetadata.artworkUri?.toString(),
                        isPlaying = ctrl.isPlaying,
                    )
                }
            }
            // Wachtende opdrachten nog afmaken.
            pending.forEach { it(ctrl) }
            pending.clear()
        }, ContextCompat.getMainExecutor(context))
    }

    fun release() {
        controller?.removeListener(listener)
        // releaseFuture also releases the controller once the future has completed.
        future?.let { MediaController.releaseFuture(it) }
        future = null
        controller = null
    }

    private fun withController(block: (MediaController) -> Unit) {
        // Without a controller the block is queued. connect() does nothing if a build is already
        // under way.
        controller?.let { block(it); return }
        pending.add(block)
        connect()
    }

    // --- Opdrachten ---

    /** [url] wordt echt afgespeeld; [name] en [logoUrl] lopen ernaast mee. */
    fun play(stationId: Int, name: String, url: String, logoUrl: String?, fallbackUrl: String? = null) {
        fallback = fallbackUrl?.takeIf { it != url }

        // Naar een kastje liefst een https-variant; anders de reserve, dan de hoofdstream.
        castUrl = listOf(url, fallbackUrl).firstOrNull { it?.startsWith("https://") == true }
            ?: fallbackUrl ?: url

        if (cast.isConnected) {
            // The whole state is replaced, dropping the previous title and error. isPlaying is set
            // ahead of the cast; the cast-state collector corrects it.
            _state.value = PlayerState(
                stationId = stationId, stationName = name, logoUrl = logoUrl,
                isPlaying = true, castDevice = cast.state.value.deviceName ?: "tv",
            )
            // castUrl cannot be null here, because it falls back to url, which is non-null.
            cast.load(castUrl!!, name, null, logoUrl)
            return
        }
        _state.value = PlayerState(
            stationId = stationId, stationName = name, logoUrl = logoUrl,
            isPlaying = false, isBuffering = true,
        )
        startItem(stationId, name, url, logoUrl)
    }

    private fun startItem(stationId: Int, name: String, url: String, logoUrl: String?) {
        // Reset for every item, so an error before the first play shows the error code rather than
        // "reconnecting".
        hadPlayed = false
        withController { ctrl ->
            val item = MediaItem.Builder()
                .setMediaId("station-$stationId")
                .setUri(url)
                .setRequestMetadata(
                    MediaItem.RequestMetadata.Builder().setMediaUri(Uri.parse(url)).build(),
                )
                .setMediaMetadata(
                    MediaMetadata.Builder()
                        .setTitle(name)
                        .setArtist("Zenderhuis")
                        .setStation(name)
                        .setArtworkUri(logoUrl?.let { Uri.parse(it) })
                        .setIsPlayable(true)
                        .setIsBrowsable(false)
                        .setExtras(Bundle().apply { putInt(EXTRA_ID, stationId) })
                        .build(),
                )
                .build()
            ctrl.setMediaItem(item)
            ctrl.prepare()
            ctrl.play()
        }
    }

    fun togglePause() {
        if (cast.isConnected) { cast.toggle(); return }
        withController { ctrl ->
            if (ctrl.isPlaying) ctrl.pause()
            else {
                // Een live-stream hervat op het live-punt, niet waar hij stond.
                ctrl.seekToDefaultPosition()
                // After an error or stop the player is idle and needs prepare before play.
                ctrl.prepare()
                ctrl.play()
            }
        }
    }

    fun pause() {
        if (cast.isConnected) { cast.stop(); return }
        withController { it.pause() }
    }

    /** 0.0..1.0; alleen voor de lokale speler. */
    fun setVolume(v: Float) = withController { it.volume = v.coerceIn(0f, 1f) }

    fun stop() {
        fallback = null
        if (cast.isConnected) cast.stop()
        // The local player is cleared even while casting; this may open the connection.
        withController {
            it.stop()
            it.clearMediaItems()
        }
        // The state is reset at once, without waiting for the controller.
        _state.value = PlayerState()
    }

    companion object {
        const val EXTRA_ID = "station_id"
    }
}
