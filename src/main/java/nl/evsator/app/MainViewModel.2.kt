package nl.evsator.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.serialization.json.Json
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.AppConfig
import nl.evsator.app.data.AppSettings
import nl.evsator.app.data.Category
import nl.evsator.app.data.ChartResponse
import nl.evsator.app.data.ContestResponse
import nl.evsator.app.data.DjResponse
import nl.evsator.app.data.HeardSong
import nl.evsator.app.data.ListenerHistory
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.data.RequestsResponse
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.SongHit
import nl.evsator.app.data.Station
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.playback.PlayerConnection
import nl.evsator.app.update.AppUpdater

class MainViewModel(app: Application) : AndroidViewModel(app) {
    // ── dependencies ────────────────────────────────────────────────────────────
    val api = StreamTopApi.get(app)
    private val store = LocalStore(app)
    /**
     * Connects once per view model instance, during construction.
     */
    private val player = PlayerConnection(app).also { it.connect() }

    // ── stations ────────────────────────────────────────────────────────────────
    private val _stations = MutableStateFlow(StationsState())
    val stations: StateFlow<StationsState> = _stations.asStateFlow()

    private val _filters = MutableStateFlow(Filters())
    val filters: StateFlow<Filters> = _filters.asStateFlow()

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories.asStateFlow()

    /**
     * Eagerly starts collecting in viewModelScope straight away. The value stays current with no
     * UI subscriber and stops only when the view model is cleared.
     */
    val favorites: StateFlow<Set<Int>> = store.favorites
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    val recent: StateFlow<List<Int>> = store.recent
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Heard-song history. */
    val history: StateFlow<List<HeardSong>> = store.history
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Saved (songs) list. */
    val saved: StateFlow<List<HeardSong>> = store.saved
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** App settings. */
    val settings: StateFlow<AppSettings> = store.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())

    /**
     * Recomputed whenever the station list, the filters or the favorites change. It is empty until
     * all three have emitted once.
     */
    val visibleStations: StateFlow<List<Station>> = combine(
        _stations, _filters, favorites,
    ) { s, f, fav -> applyFilters(s.all, f, fav) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // ── charts / now playing ────────────────────────────────────────────────────
    private val _chart = MutableStateFlow(LoadState<ChartResponse>())
    val chart: StateFlow<LoadState<ChartResponse>> = _chart.asStateFlow()

    private val _contest = MutableStateFlow(LoadState<ContestResponse>())
    val contest: StateFlow<LoadState<ContestResponse>> = _contest.asStateFlow()

    private val _nowPlaying = MutableStateFlow<Map<Int, NowPlaying>>(emptyMap())
    val nowPlaying: StateFlow<Map<Int, NowPlaying>> = _nowPlaying.asStateFlow()

    private val _listenerHistory = MutableStateFlow<Map<Int, ListenerHistory>>(emptyMap())
    val listenerHistory: StateFlow<Map<Int, ListenerHistory>> = _listenerHistory.asStateFlow()

    // ── messages / locks / alarm / account ──────────────────────────────────────
    private val _messages = Channel<String>(Channel.BUFFERED)
    /**
     * Each message reaches only one collector. With no collector attached, messages wait in the
     * channel's default buffer and are delivered when one subscribes.
     */
    val messages = _messages.receiveAsFlow()

    private val _voteLocks = MutableStateFlow<Map<Int, Long>>(emptyMap())
    val voteLocks: StateFlow<Map<Int, Long>> = _voteLocks.asStateFlow()

    private val _sleepAt = MutableStateFlow<Long?>(null)
    val sleepAt: StateFlow<Long?> = _sleepAt.asStateFlow()

    val alarm: StateFlow<AlarmSettings> = store.alarm
        .stateIn(viewModelScope, SharingStarted.Eagerly, AlarmSettings())

    private val _account = MutableStateFlow(Account())
    val account: StateFlow<Account> = _account.asStateFlow()

    // ── owner / dj / requests view states ───────────────────────────────────────
    private val _owner = MutableStateFlow(LoadState<OwnerResponse>())
    val owner: StateFlow<LoadState<OwnerResponse>> = _owner.asStateFlow()
    private val _djData = MutableStateFlow(LoadState<DjResponse>())
    val djData: StateFlow<LoadState<DjResponse>> = _djData.asStateFlow()
    private val _requests = MutableStateFlow(LoadState<RequestsResponse>())
    val requests: StateFlow<LoadState<RequestsResponse>> = _requests.asStateFlow()

    /** One-shot request to open a station. */
    val openStationRequest = MutableStateFlow<Int?>(null)

    private val _guide = MutableStateFlow<List<ScheduleShow>>(emptyList())
    val guide: StateFlow<List<ScheduleShow>> = _guide.asStateFlow()

    /** One-shot requests the per-tab screens consume to open a sheet exactly once. */
    val openRequestsRequest = MutableStateFlow<Pair<Int, String>?>(null)
    /**
     * These one-shot requests rely on the consumer resetting them to null or false after handling.
     * StateFlow ignores an assignment equal to the current value, so the same pending request is
     * not delivered twice.
     */
    val openMsgbarRequest   = MutableStateFlow<Pair<Int, String>?>(null)
    val openCamRequest      = MutableStateFlow(false)
    /** One-shot request to open a web view. */
    val openWebRequest = MutableStateFlow<Pair<String, String>?>(null)
    /** Per-station one-shot request to watch a station's cam. */
    val openCamWatch = MutableStateFlow<Int?>(null)
    val openSignup          = MutableStateFlow(false)
    /** Live app config. */
    private val _appConfig = MutableStateFlow(AppConfig())
    val appConfig: StateFlow<AppConfig> = _appConfig.asStateFlow()
    /** One-shot: open the app-look screen. */
    val openAppLookRequest  = MutableStateFlow(false)
    /** One-shot: open the admin dashboard. */
    val openAdminDashRequest = MutableStateFlow(false)

    init {
        // Cached stations are loaded before refresh() starts, so the cached list is set first.
        loadCachedStations()
        refresh()
        viewModelScope.launch {
            // Any failure is swallowed here, and the categories stay as the empty list.
            runCatching { _categories.value = api.categories() }
        }
        loadCachedAppConfig()
        viewModelScope.launch {
            combine(settings, _appConfig) { s, cfg -> s to cfg }
                .collect { }
        }
        refreshAppConfig(true)
        refreshAccount()
        viewModelScope.launch {
            combine(store.favorites, settings, _account) { fav, s, acc -> Triple(fav, s, acc) }
                .distinctUntilChanged()
                .collectLatest { }
        }
        viewModelScope.launch {
            store.favorites.distinctUntilChanged().collectLatest { }
        }
        // Check for an app update shortly after start-up; failures are ignored.
        viewModelScope.launch {
            // Waits 4000 ms, that is 4 s after the view model is created. The wait is cancelled
            // with viewModelScope if the view model is cleared first.
            delay(4000L)
            // The update check's failures are discarded and not reported through messages.
            runCatching { AppUpdater.check(getApplication<Application>()) }
        }
    }

    /**
     * Property initializers and init blocks run in declaration order. This and the two properties
     * below are still unset while the init block above runs, so nothing called from init may read
     * them.
     */
    private val cacheJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /** Wall-clock timestamp of the most recent user interaction. */
    val lastInteraction = MutableStateFlow(System.currentTimeMillis())

    private val _songHits = MutableStateFlow<List<SongHit>>(emptyList())
    val songHits: StateFlow<List<SongHit>> = _songHits.asStateFlow()
}
