package nl.evsator.app.playback

import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.core.app.ServiceCompat
import androidx.core.net.toUri
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.guava.future
import kotlinx.coroutines.launch
import nl.evsator.app.MainActivity
import nl.evsator.app.alarm.AlarmRing
import nl.evsator.app.data.Badges
import nl.evsator.app.data.Extras
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.Station
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.data.USER_AGENT
import nl.evsator.app.i18n.L
import java.util.Locale

/**
 * Achtergronddienst met een Media3-bibliotheeksessie voor de app, Android Auto,
 * het systeemwidget en de wekker.
 */
class PlaybackService : MediaLibraryService() {
    companion object {
        private const val ROOT = "root"
        private const val LIVE = "live"
        private const val FAVS = "favs"
        private const val RECENT = "recent"
        private const val ALL = "all"

        /** Intent-actie waarmee de wekker een station laat afspelen. */
        const val ACTION_ALARM = "nl.evsator.app.ALARM"
        const val EXTRA_ALARM_ID = "alarm_station_id"
        const val EXTRA_ALARM_NAME = "alarm_station_name"
    }

    internal var session: MediaLibrarySession? = null
    /**
     * Main dispatcher, so the cache and the player are only touched on the main thread.
     * SupervisorJob keeps one failing coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val api by lazy { StreamTopApi.get(this) }
    internal val store by lazy { LocalStore(this) }
    private var cache: List<Station> = emptyList()
    private var cacheAt = 0L

    // Automatisch herverbinden: aantal pogingen en de wachtende job.
    private var retries = 0
    private var retryJob: Job? = null

    // pas na echt afspelen telt een fout als streamfout
    private var playedThisItem = false

    // geluidseffect op de audiosessie van de speler
    private val soundFx = SoundFx()

    override fun onCreate() {
        super.onCreate()
        // HTTP-bron met eigen user-agent, redirects tussen http/https en ruime time-outs
        val http = DefaultHttpDataSource.Factory()
            .setUserAgent(USER_AGENT)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(30_000)
            .setTransferListener(object : TransferListener {
                override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

                override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}

                override fun onBytesTransferred(
                    source: DataSource,
                    dataSpec: DataSpec,
                    isNetwork: Boolean,
                    bytesTransferred: Int,
                ) { Extras.addBytes(bytesTransferred.toLong()) }

                override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {}
            })

        val exo = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(this).setDataSourceFactory(http))
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                true, // audiofocus door de speler laten regelen
            )
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK) // online blijven bij uitgeschakeld scherm
            .build()

        // Tik op de melding opent de app.
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        // Bibliotheeksessie voor bladeren, zoeken en hervatten (o.a. Android Auto).
        session = MediaLibrarySession.Builder(this, exo, object : MediaLibrarySession.Callback {
            override fun onGetLibraryRoot(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                params: LibraryParams?,
            ) = Futures.immediateFuture(
                LibraryResult.ofItem(
                    folder(ROOT, "Luistervink"),
                    LibraryParams.Builder().setExtras(
                        Bundle().apply {
                            // Hints for media browsers such as Android Auto: playable items as a
                            // grid (2) and folders as a list (1).
                            putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
                            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
                            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
                            putBoolean("android.media.browse.SEARCH_SUPPORTED", true)
                        }
                    ).build(),
                )
            )

            override fun onGetChildren(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                parentId: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?,
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = scope.future { getChildren(parentId, params) }

            override fun onGetItem(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                mediaId: String,
            ): ListenableFuture<LibraryResult<MediaItem>> = scope.future {
                // Station media IDs have the form "station-<id>". A non-numeric rest gives null,
                // which matches no station.
                val id = mediaId.removePrefix("station-").toIntOrNull()
                val station = stations().firstOrNull { it.id == id }
                if (station != null) LibraryResult.ofItem(stationItem(station), null)
                else LibraryResult.ofError<MediaItem>(LibraryResult.RESULT_ERROR_BAD_VALUE)
            }

            // Hervatten: het laatst gespeelde station, anders het drukst beluisterde live station.
            override fun onPlaybackResumption(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
            ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> = Futures.transformAsync(
                scope.future { findStation("")?.let { stationItem(it) } },
                { item ->
                    if (item == null) Futures.immediateFailedFuture<MediaSession.MediaItemsWithStartPosition>(
                        IllegalStateException("geen station")
                    )
                    else Futures.immediateFuture(
                        // Index 0 + C.TIME_UNSET -> begin bij Live, zonder de vorige stand te spoelen
                        MediaSession.MediaItemsWithStartPosition(listOf(item), 0, C.TIME_UNSET)
                    )
                },
                MoreExecutors.directExecutor(),
            )

            // Items van buitenaf (Auto, Assistant) omzetten naar afspeelbare stations.
            override fun onAddMediaItems(
                mediaSession: MediaSession,
                controller: MediaSession.ControllerInfo,
                mediaItems: List<MediaItem>,
            ): ListenableFuture<List<MediaItem>> = scope.future { resolveMediaItems(this@PlaybackService, mediaItems) }

            override fun onSearch(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                query: String,
                params: LibraryParams?,
            ): ListenableFuture<LibraryResult<Void>> = scope.future {
                val results = searchResults(query)
                // Only the count is reported here. onGetSearchResult runs the search again, and
                // within the 60 s cache it sees the same list.
                session.notifySearchResultChanged(browser, query, results.size, params)
                LibraryResult.ofVoid()
            }

            override fun onGetSearchResult(
                session: MediaLibrarySession,
                browser: MediaSession.ControllerInfo,
                query: String,
                page: Int,
                pageSize: Int,
                params: LibraryParams?,
            ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> = scope.future {
                LibraryResult.ofItemList(searchResults(query).map { stationItem(it) }, params)
            }
        })
            .setSessionActivity(openApp)
            .build()

        // Geluidseffect koppelen aan de audiosessie van de speler.
        soundFx.attach(exo.audioSessionId)
        // Pas een later gekozen effect direct toe.
        scope.launch { Extras.sound.collect { soundFx.setPreset(it) } }
        // Bij een nieuwe audiosessie het effect opnieuw koppelen.
        exo.addListener(object : Player.Listener {
            override fun onAudioSessionIdChanged(audioSessionId: Int) {
                soundFx.attach(audioSessionId)
            }
        })

        // Automatisch herverbinden bij een streamfout of een onverwacht einde;
        // scheduleReconnect slaat dit over als de gebruiker heeft gepauzeerd.
        exo.addListener(object : Player.Listener {
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                // A new item starts with a fresh retry count, and any pending retry for the
                // previous item is cancelled.
                playedThisItem = false // pas na bewezen afspelen telt een fout als stream-fout
                retries = 0            // elk nieuw station telt vers
                retryJob?.cancel()
            }

            // Speelt de stream (weer): item als gespeeld markeren, herstel melden na een
            // herverbinding en de luisterbeurt tellen.
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                if (isPlaying) {
                    playedThisItem = true
                    if (retries > 0) {
                        runCatching {
                            Toast.makeText(
                                this@PlaybackService,
                                L.t("📶 Verbinding hersteld, de radio speelt weer."),
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                    }
                    retries = 0 // herverbinding geslaagd: teller opnieuw
                    // luisterbeurt voor de badges
                    val sid = exo.currentMediaItem?.mediaId
                        ?.removePrefix("station-")?.toIntOrNull() ?: 0
                    runCatching { Badges.recordListen(this@PlaybackService, sid) }
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // A live stream that ends is treated as a dropped connection.
                if (state == Player.STATE_ENDED) scheduleReconnect(exo)
            }

            override fun onPlayerError(error: PlaybackException) {
                scheduleReconnect(exo)
            }

            // Widget bijwerken bij metadata-, item-, afspeel- en statuswijzigingen.
            override fun onEvents(p: Player, events: Player.Events) {
                if (events.containsAny(
                        Player.EVENT_MEDIA_METADATA_CHANGED,
                        Player.EVENT_MEDIA_ITEM_TRANSITION,
                        Player.EVENT_IS_PLAYING_CHANGED,
                        Player.EVENT_PLAYBACK_STATE_CHANGED,
                    )
                ) updateWidget(p)
            }
        })
    }

    /**
     * All controllers share one session. After onDestroy this returns null.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = session

    /**
     * Plant een nieuwe poging in met oplopende wachttijd (maximaal 12 pogingen), maar alleen
     * als het item al speelde, er een item is en de gebruiker niet heeft gepauzeerd.
     */
    private fun scheduleReconnect(player: Player) {
        // A stream that never reached playing is not retried, which keeps a dead URL from looping.
        // playWhenReady false means the user paused, so that is not retried either.
        if (playedThisItem && player.playWhenReady && player.currentMediaItem != null && retries < 12) {
            // Backoff in seconds by retry count: retries 0 through 5 use 2, 3, 5, 8 and 12, and
            // from retries 6 on it stays at 30 (retries 9 gives index 6, so 30 000 ms). With at
            // most 12 attempts, the waits add up to 2+3+5+8+12+20+6×30 = 230 s.
            val wait = listOf(2, 3, 5, 8, 12, 20, 30)[minOf(retries, 6)].toLong() * 1000L
            retries++
            retryJob?.cancel()
            retryJob = scope.launch {
                delay(wait)
                // Checked again after the delay because the user may have paused during the wait.
                if (player.playWhenReady) {
                    player.prepare()
                    player.play()
                }
            }
        }
    }

    /** De wekker start via een command het gekozen station; andere commands gaan naar de basisklasse. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_ALARM) {
            // A missing ID gives 0, which the lookup treats like any other ID.
            val id = intent.getIntExtra(EXTRA_ALARM_ID, 0)
            val name = intent.getStringExtra(EXTRA_ALARM_NAME)
            // Direct naar de voorgrond met de wekkermelding.
            runCatching { AlarmRing.startForeground(this, name) }
            scope.launch { startAlarm(id) }
            // The system does not restart the service to redeliver this alarm intent.
            return START_NOT_STICKY
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /** Speelt het gekozen wekstation af en laat het volume langzaam oplopen. */
    private suspend fun startAlarm(requestedId: Int) {
        // Without a session there is no player to start.
        val exo = session?.player ?: return
        var station: Station? = null
        // De stationslijst kan bij het wekken nog niet bereikbaar zijn:
        // tot zes pogingen met 5 s ertussen.
        for (attempt in 0 until 6) {
            // Forces a fresh fetch on every attempt instead of reusing a list cached before the
            // network was up.
            cacheAt = 0L
            station = stations().firstOrNull { s -> s.id == requestedId }
            // Stops only when the station exists and also has a playable URL. A missing station or
            // URL costs one 5 s wait, for up to six fetches.
            if (station?.let { s -> playUrl(s) } != null) break
            delay(5_000)
        }
        val s = station
        // Needed because the loop can also end after its last attempt without finding a station.
        if (s == null || playUrl(s) == null) {
            AlarmRing.failed(this, requestedId)
            // Removes the alarm notification when no station could be played.
            runCatching { ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE) }
            return
        }
        // Onthouden als laatst gespeeld.
        runCatching { store.rememberPlayed(s.id) }

        exo.volume = 0.1f // begint zacht
        exo.setMediaItem(stationItem(s))
        exo.prepare()
        exo.play()
        // Na twee seconden de startmelding van de wekker weghalen.
        delay(2_000)
        // Runs after two seconds of playback, even if playback has not started yet.
        AlarmRing.cancelStarting(this)
        // De geluidssterkte geleidelijk opvoeren, zacht tot luid; stopt als de gebruiker pauzeert.
        for (i in 1..20) {
            if (!exo.playWhenReady) break
            // Volume rises linearly from the 0.1 start: i=1 gives 0.145, i=10 gives 0.55 and i=20
            // gives 1.0. With 2 s between steps the ramp takes about 40 s.
            exo.volume = 0.1f + (0.9f * i / 20f)
            delay(2_000)
        }
        // Also reached after a pause breaks the ramp, so the next play is never stuck at a low
        // volume.
        exo.volume = 1f
    }

    /**
     * Geeft stationsnaam, huidige titel (of "artiest - titel") en afspeelstatus door aan het
     * systeemwidget. Een titel die gelijk is aan de stationsnaam wordt niet getoond.
     */
    private fun updateWidget(p: Player) {
        val md = p.currentMediaItem?.mediaMetadata
        val station = md?.station?.toString() ?: md?.title?.toString()
        // The title is shown unless it is blank or equals the station name. Otherwise "artist -
        // title" is shown, or just the artist when the title is null, under the same rule.
        val now = p.mediaMetadata.title?.toString()?.takeIf { it.isNotBlank() && it != station }
            ?: listOfNotNull(p.mediaMetadata.artist?.toString(), p.mediaMetadata.title?.toString())
                .joinToString(" - ").takeIf { it.isNotBlank() && it != station }
        // Buffering while playWhenReady is set counts as playing, so the widget does not flicker
        // during rebuffering.
        val playing = p.isPlaying || (p.playWhenReady && p.playbackState == Player.STATE_BUFFERING)
        runCatching { RadioWidget.save(this, station, now, playing) }
    }

    /** Blijft doorspelen als de app wordt weggeveegd; stopt alleen wanneer er niets speelt. */
    override fun onTaskRemoved(rootIntent: Intent?) {
        // A null session gives false, so the service stops.
        val keepPlaying = session?.player?.let { it.playWhenReady && it.mediaItemCount != 0 } == true
        if (!keepPlaying) stopSelf()
    }

    override fun onDestroy() {
        // Cancelled first so that no retry or alarm coroutine touches the player while it is being
        // released.
        scope.cancel()
        soundFx.release()
        // widget terugzetten
        runCatching { RadioWidget.save(this, null, null, false) }
        // openstaande instellingen van Extras wegschrijven
        runCatching { Extras.flush() }
        // The player is released before the session that wraps it.
        session?.let { exo ->
            exo.player.release()
            exo.release()
        }
        session = null
        super.onDestroy()
    }

    internal suspend fun stations(): List<Station> {
        // The list is refreshed when older than 60 s or empty. A failed fetch is swallowed and
        // keeps the old list, which may still be empty.
        if (System.currentTimeMillis() - cacheAt > 60_000 || cache.isEmpty()) {
            runCatching { cache = api.stations().stations; cacheAt = System.currentTimeMillis() }
        }
        return cache
    }

    internal suspend fun searchResults(query: String): List<Station> {
        val q = query.lowercase(Locale.ROOT).trim()
        // This is a case-insensitive substring match. Stations are ordered by listeners with null
        // counts last, and the result is capped at 50.
        return stations()
            .filter { it.name.lowercase(Locale.ROOT).contains(q) }
            .sortedByDescending { it.listeners }
            .take(50)
    }

    /**
     * Zoekt een station bij een (gesproken) verzoek. Vulwoorden worden verwijderd; daarna
     * wint een exacte naam, dan een gedeeltelijke naam, dan een station met alle woorden.
     * Bij een leeg verzoek het laatst gespeelde station, anders het drukste live station.
     */
    internal suspend fun findStation(query: String): Station? {
        val stations = stations()

        var q = query.lowercase(Locale.ROOT)
        // Filler words are removed only as whole words. For example, "play radio noord" becomes
        // "noord" after the spaces are collapsed.
        q = q.replace(Regex("\\b(op|on|auf|luistervink|radio|speel|play|spiel)\\b"), " ")
            .trim().replace(Regex("\\s+"), " ")
        if (q.isBlank()) {
            // A blank query (also used for resumption) takes the first entry of the recent list.
            // If that station is missing, the online station with the most listeners is used, and
            // null listener counts count as 0.
            val lastId = store.recent.first().firstOrNull()
            return stations.firstOrNull { it.id == lastId }
                ?: stations.filter { it.isOnline }.maxByOrNull { it.listeners ?: 0 }
        }
        // After lowercasing, everything except a-z and 0-9 is dropped, so accented letters and
        // punctuation are ignored. For example, "Radio 2 FM!" becomes "radio2fm".
        fun norm(s: String) = s.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
        val flat = norm(q)
        // exacte naam
        stations.firstOrNull { norm(it.name) == flat }?.let { return it }
        // naam in het verzoek of andersom; voorkeur voor online, dan luisteraars
        stations
            .filter { val n = norm(it.name); n.contains(flat) || flat.contains(n) }
            .maxByOrNull { (if (it.isOnline) 1000 else 0) + (it.listeners ?: 0) }
            ?.let { return it }
        // anders: alle woorden vanaf 2 tekens moeten in de naam voorkomen
        val words = q.split(" ")
        return stations
            .filter { s -> val n = s.name.lowercase(Locale.ROOT); words.all { w -> w.length < 2 || n.contains(w) } }
            .maxByOrNull { it.listeners ?: 0 }
    }

    private fun playUrl(s: Station): String? =
        s.directUrl?.takeIf { it.startsWith("http") } ?: api.absolute(s.playUrl)

    internal fun folder(id: String, title: String) = MediaItem.Builder()
        .setMediaId(id)
        .setMediaMetadata(
            MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false)
                .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_RADIO_STATIONS).build(),
        ).build()

    internal fun stationItem(s: Station): MediaItem {
        val uri = playUrl(s)
        return MediaItem.Builder()
            .setMediaId("station-${s.id}")
            .apply { uri?.let { setUri(it) } }
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(s.name)
                    .setArtist(s.nowPlaying ?: if (s.isOnline) L.t("Live") else L.t("Offline"))
                    .setSubtitle("${if (s.isOnline) "● " else "○ "}${s.nowPlaying ?: if (s.isOnline) L.t("Live") else L.t("Offline")}")
                    .setStation(s.name)
                    .setArtworkUri(ArtProvider.uriFor(this, s.id, s.logoUrl) ?: s.logoUrl?.toUri())
                    .setIsBrowsable(false)
                    .setIsPlayable(uri != null)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                    .setExtras(Bundle().apply { putInt("station_id", s.id) })
                    .build(),
            )
            .build()
    }
}
