package nl.evsator.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.AppConfig
import nl.evsator.app.data.AppSettings
import nl.evsator.app.data.Category
import nl.evsator.app.data.ChartResponse
import nl.evsator.app.data.ContestResponse
import nl.evsator.app.data.DjResponse
import nl.evsator.app.data.HeardSong
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.data.ListenerHistory
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.data.RegisterResponse
import nl.evsator.app.data.RequestsResponse
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.Station
import nl.evsator.app.data.StationsResponse
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.data.Track
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerConnection

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val api: StreamTopApi = StreamTopApi.create()
    internal val store: LocalStore = LocalStore(application)
    val player: PlayerConnection = PlayerConnection(application)

    internal val _stations = MutableStateFlow(StationsState())
    val stations: StateFlow<StationsState> = _stations
    /**
     * Eager sharing keeps a current value available even before any screen collects.
     */
    val filters: StateFlow<Filters> = store.filters
        .stateIn(viewModelScope, SharingStarted.Eagerly, Filters())
    val categories: StateFlow<List<Category>> = store.categories
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val favorites: StateFlow<Set<Int>> = store.favorites
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val recent: StateFlow<List<Int>> = store.recent
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val history: StateFlow<List<HeardSong>> = store.history
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val saved: StateFlow<List<HeardSong>> = store.saved
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Saves or unsaves [song]; without a song, the one currently playing is used. */
    fun toggleSaved(song: HeardSong? = null) {
        // Nothing happens unless a station is playing and its current song has text. The station
        // name falls back to an empty string.
        val s = song ?: run {
            val state = player.state.value
            val stationId = state.stationId ?: return
            val current = currentSong() ?: return
            val text = current.text ?: return
            HeardSong(
                text,
                current.artist,
                current.title,
                state.stationName ?: station(stationId)?.name ?: "",
                stationId,
                current.artUrl,
                System.currentTimeMillis(),
            )
        }
        // This is read before the toggle runs, so the message describes the change just made.
        // Matching is on text, ignoring case.
        val wasSaved = saved.value.any { it.text.equals(s.text, ignoreCase = true) }
        viewModelScope.launch {
            store.toggleSaved(s)
            ListenerAccount.changed(getApplication())
        }
        // trySend never suspends. If the buffered channel is full, the message is dropped.
        _messages.trySend(
            if (wasSaved) L.t("Uit je bewaarde nummers gehaald.")
            else L.t("\u2605 Bewaard bij Mijn \u2192 Gehoord.")
        )
    }

    val settings: StateFlow<AppSettings> = store.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /**
     * Blocked stations are removed before the user's filters apply. The initial value hides
     * auto-news stations until the first combine result arrives.
     */
    val visibleStations: StateFlow<List<Station>> =
        combine(_stations, filters, store.blocked) { state, f, blocked ->
            state.all.filter { !blocked.contains(it.id) }.filterWith(f)
        }.stateIn(
            viewModelScope, SharingStarted.Eagerly,
            _stations.value.all.filter { !it.isAutoNews },
        )

    val chart: StateFlow<LoadState<ChartResponse>> = MutableStateFlow(LoadState())
    val contest: StateFlow<LoadState<ContestResponse>> = MutableStateFlow(LoadState())

    internal val _messages = Channel<String>(Channel.BUFFERED)
    val messages: Flow<String> = _messages.receiveAsFlow()
    val nowPlaying: StateFlow<Map<Int, NowPlaying>> = MutableStateFlow(emptyMap())
    val listenerHistory: StateFlow<Map<Int, ListenerHistory>> = MutableStateFlow(emptyMap())
    val voteLocks: StateFlow<Map<Int, Long>> = LocalStore.voteLocks

    val sleepAt: StateFlow<Long> = LocalStore.sleepAt

    // ---- Alarm clock ----------------------------------------------------------------
    val alarm = store.alarm.stateIn(viewModelScope, SharingStarted.Eagerly, AlarmSettings())

    // ---- Account ---------------------------------------------------------------------
    private val _account = MutableStateFlow(Account())
    val account: StateFlow<Account> = _account

    val owner: StateFlow<LoadState<OwnerResponse>> = MutableStateFlow(LoadState())
    val djData: StateFlow<LoadState<DjResponse>> = MutableStateFlow(LoadState())
    val requests: StateFlow<LoadState<RequestsResponse>> = MutableStateFlow(LoadState())
    /** Station to open in the UI (null = no request). */
    val openStationRequest = MutableStateFlow<Int?>(null)
    /** Air schedule, refreshed at most every 10 minutes. */
    private val _guide = MutableStateFlow<List<ScheduleShow>>(emptyList())
    val guide: StateFlow<List<ScheduleShow>> = _guide
    private var guideAt = 0L
    internal fun refreshGuide() {
        val now = System.currentTimeMillis()
        // Only one fetch runs per 10-minute window (600,000 ms). A call at minute 0 fetches, a
        // call at minute 9 returns early, and a call at minute 10 fetches again.
        if (now - guideAt < 10 * 60_000) return
        // The timestamp is set before the request starts, so calls made while it is in flight do
        // not start a second fetch.
        guideAt = now
        // On failure the timestamp is reset to 0, so the next call retries at once instead of
        // waiting out the window.
        viewModelScope.launch { runCatching { api.guide() }.onSuccess { _guide.value = it.items }.onFailure { guideAt = 0L } }
    }
    val openRequestsRequest = MutableStateFlow<Pair<Int, String>?>(null)
    val openMsgbarRequest = MutableStateFlow<Pair<Int, String>?>(null)
    val openCamRequest = MutableStateFlow(false)

    val openWebRequest = MutableStateFlow<Pair<String, String>?>(null)

    /** Station whose cams should be opened (null = no request). */
    val openCamWatch = MutableStateFlow<Int?>(null)

    /** Request to open the sign-up sheet. */
    val openSignup = MutableStateFlow(false)
    fun signup() { openSignup.value = true }
    /** Adopts the registered user into the account state, then reloads owner and account data. */
    fun afterRegister(r: RegisterResponse) {
        // Setting loaded marks the account as known even before refreshAccount completes.
        _account.update { it.copy(user = r.user, loaded = true) }
        loadOwner()
        refreshAccount()
        Track.ev(getApplication(), "register")
    }
    fun watchCam(stationId: Int) { openCamWatch.value = stationId }

    val appConfig: StateFlow<AppConfig> = MutableStateFlow(AppConfig())
    val openAppLookRequest = MutableStateFlow(false)
    val openAdminDashRequest = MutableStateFlow(false)

    // ---- Station cache ---------------------------------------------------------------
    // The last successful station list is kept on disk so it can be shown before the
    // network answers.

    private val cacheJson: Json = Json { ignoreUnknownKeys = true }
    private val stationsCache: File
        get() = File(getApplication<Application>().filesDir, "stations_cache.json")

    private fun loadCachedStations() {
        try {
            val f = stationsCache
            if (!f.exists()) return
            // ignore a cache older than 3 days
            val maxAgeMs = 3L * 24 * 60 * 60 * 1000
            // The file's modification time sets the age. Three days is 259,200,000 ms, and an
            // older cache is skipped entirely.
            if (System.currentTimeMillis() - f.lastModified() > maxAgeMs) return
            val cached = cacheJson.decodeFromString(StationsResponse.serializer(), f.readText())
            // The cache fills the list only while it is still empty, so a network result that
            // arrived first is never overwritten. An empty cached list is ignored.
            if (cached.stations.isNotEmpty() && _stations.value.all.isEmpty()) {
                _stations.value = StationsState(
                    loaded = true,
                    all = cached.stations,
                    totalListeners = cached.totalListeners,
                    onlineCount = cached.onlineCount,
                    serverTime = cached.serverTime,
                    gz = cached.gz,
                )
            }
        } catch (_: Throwable) {
            // unreadable cache: ignore it
        }
    }

    internal fun saveCachedStations(r: StationsResponse) {
        // The write runs on the IO dispatcher. Any failure is swallowed and leaves the previous
        // cache file as it was.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                stationsCache.writeText(cacheJson.encodeToString(StationsResponse.serializer(), r))
            } catch (_: Throwable) {}
        }
    }

    // ---- Refresh ---------------------------------------------------------------------
    fun refresh(silent: Boolean = false) {
        viewModelScope.launch { refreshRequest(silent = silent) }
    }

    /**
     * This loop never returns on its own and stops only when the calling coroutine is cancelled.
     * The first refresh comes 30 seconds after start, not immediately.
     */
    suspend fun autoRefreshLoop() {
        while (true) {
            delay(30_000)
            refresh(silent = true)
            // Request alerts are checked only for a signed-in user or DJ. Errors are swallowed so
            // one failure does not end the loop.
            if (_account.value.user != null || _account.value.dj != null) {
                try { RequestAlerts.check(getApplication()) } catch (_: Throwable) {}
            }
        }
    }

}
