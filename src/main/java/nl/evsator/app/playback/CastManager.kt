/*
 * Tracks the Google Cast session and its remote player, publishes the result as a CastState
 * through a StateFlow, and lets callers load, toggle, stop or end a cast. On construction it gets
 * the shared CastContext, registers a session listener and adopts a session that is already
 * connected. When a session starts or resumes, a status callback is registered on the remote media
 * client and recomputes the playing flag. When a session ends or is suspended, that callback is
 * removed, the state is reset and onDisconnected runs. load, toggle and stop go through the
 * current client and do nothing when there is none.
 */
package nl.evsator.app.playback

import android.content.Context
import android.net.Uri
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaLoadRequestData
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaStatus
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener
import com.google.android.gms.cast.framework.media.RemoteMediaClient
import com.google.android.gms.common.images.WebImage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CastManager(context: Context) {

    private val _state = MutableStateFlow(CastState())
    val state: StateFlow<CastState> = _state.asStateFlow()

    /**
     * runCatching turns any failure of getSharedInstance into null. Every later use checks for
     * null, so without a context the state stays at available = false.
     */
    private val castContext: CastContext? =
        runCatching { CastContext.getSharedInstance(context.applicationContext) }.getOrNull()

    /** Wordt aangeroepen als een Cast-sessie wordt verbonden. */
    var onConnected: (() -> Unit)? = null
    /** Wordt aangeroepen wanneer de sessie eindigt of gaat pauzeren. */
    var onDisconnected: (() -> Unit)? = null

    private val clientCallback = object : RemoteMediaClient.Callback() {
        override fun onStatusUpdated() = updatePlaying()
    }

    private val sessionListener = object : SessionManagerListener<CastSession> {
        override fun onSessionStarted(session: CastSession, sessionId: String) = connected(session)
        override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) = connected(session)
        override fun onSessionEnded(session: CastSession, error: Int) = disconnected()
        override fun onSessionSuspended(session: CastSession, reason: Int) = disconnected()
        override fun onSessionEnding(session: CastSession) = Unit
        override fun onSessionStarting(session: CastSession) = Unit
        override fun onSessionResuming(session: CastSession, sessionId: String) = Unit
        override fun onSessionStartFailed(session: CastSession, error: Int) = Unit
        override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit
    }

    init {
        castContext?.let {
            _state.value = CastState(available = true)
            it.sessionManager.addSessionManagerListener(sessionListener, CastSession::class.java)
            // notify = false updates the state without calling onConnected, which cannot have been
            // set yet because init runs during construction.
            it.sessionManager.currentCastSession?.let { s -> if (s.isConnected) connected(s, notify = false) }
        }
    }

    /**
     * Looked up on each access instead of being cached, so it follows the current session and is
     * null once no session exists.
     */
    private val client get() = castContext?.sessionManager?.currentCastSession?.remoteMediaClient

    val isConnected: Boolean get() = _state.value.connected

    private fun connected(session: CastSession, notify: Boolean = true) {
        session.remoteMediaClient?.registerCallback(clientCallback)
        // Builds a fresh state, so playing starts as false until the first status update arrives.
        _state.value = CastState(
            available = true,
            connected = true,
            deviceName = session.castDevice?.friendlyName
        )
        if (notify) onConnected?.invoke()
    }

    private fun disconnected() {
        client?.unregisterCallback(clientCallback)
        // available stays true whenever a context exists, while the device name and the playing
        // flag are cleared.
        _state.value = CastState(available = castContext != null)
        onDisconnected?.invoke()
    }

    private fun updatePlaying() {
        // Buffering and loading count as playing; a null client or any other player state gives
        // false.
        val state = client?.playerState
        val playing = state == MediaStatus.PLAYER_STATE_PLAYING ||
            state == MediaStatus.PLAYER_STATE_BUFFERING ||
            state == MediaStatus.PLAYER_STATE_LOADING
        // copy changes only playing and keeps the connection fields.
        _state.value = _state.value.copy(playing = playing)
    }

    /** Stuur een live stream naar het Cast-apparaat. */
    fun load(url: String, station: String, subtitle: String?, imageUrl: String?) {
        val rmc = client ?: return
        val metadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK).apply {
            putString(MediaMetadata.KEY_TITLE, station)
            putString(MediaMetadata.KEY_ARTIST, subtitle ?: "EvsaTor")
            putString(MediaMetadata.KEY_ALBUM_TITLE, "EvsaTor")
            if (imageUrl != null) addImage(WebImage(Uri.parse(imageUrl)))
        }
        // A URL such as ".../live.m3u8?x=1" contains ".m3u8" and is sent as HLS; any other URL is
        // labelled MPEG audio.
        val contentType = if (url.contains(".m3u8")) "application/x-mpegURL" else "audio/mpeg"
        val info = MediaInfo.Builder(url)
            .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
            .setContentType(contentType)
            .setMetadata(metadata)
            .build()
        rmc.load(MediaLoadRequestData.Builder()
            .setMediaInfo(info)
            .setAutoplay(true)
            .build())
    }

    fun toggle() {
        val rmc = client ?: return
        // Buffering counts as playing here, so a stream that is still buffering gets paused.
        if (rmc.isPlaying || rmc.isBuffering) rmc.pause() else rmc.play()
    }

    fun stop() { client?.stop() }

    fun disconnect() {
        // true asks the receiver to stop casting as well; the resulting session-ended event runs
        // disconnected().
        castContext?.sessionManager?.endCurrentSession(true)
    }
}
