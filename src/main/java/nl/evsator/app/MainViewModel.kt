package nl.evsator.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlin.collections.Map
import kotlin.collections.Set
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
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
import android.content.Context
import java.io.File
import java.text.Normalizer
import java.util.Locale
import java.util.Random
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import nl.evsator.app.alarm.AlarmScheduler
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.data.Badges
import nl.evsator.app.data.Extras
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.data.RegisterResponse
import nl.evsator.app.data.RequestForm
import nl.evsator.app.data.StationsResponse
import nl.evsator.app.data.Track
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState
import nl.evsator.app.ui.AppShortcuts
import nl.evsator.app.ui.Haptics
import nl.evsator.app.ui.Links
import nl.evsator.app.ui.StColors
import nl.evsator.app.ui.StationLookCache
import nl.evsator.app.update.AppUpdater
import kotlin.Pair

/**
 * Store-backed flows use SharingStarted.Eagerly, so their value stays current for the whole life
 * of the view model. Until the store emits, each shows its default (empty, AppSettings(),
 * AlarmSettings()).
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    val api = StreamTopApi.get(application)
    internal val store = LocalStore(application)
    /**
     * Connects once per view model instance, during construction.
     */
    val player = PlayerConnection(application).also { it.connect() }

    /**
     * Stays Loading until stations arrive. Until then visibleStations is empty.
     */
    internal val _stations = MutableStateFlow(StationsState())
    val stations: StateFlow<StationsState> = _stations

    internal val _filters = MutableStateFlow(Filters())
    val filters: StateFlow<Filters> = _filters

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories

    /** Favorite station IDs. */
    val favorites: StateFlow<Set<Int>> = store.favorites.stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    /** Recently played station IDs. */
    val recent: StateFlow<List<Int>> = store.recent.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Song-heard history. */
    val history: StateFlow<List<HeardSong>> = store.history.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Saved songs. */
    val saved: StateFlow<List<HeardSong>> = store.saved.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** User settings. */
    val settings: StateFlow<AppSettings> = store.settings.stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())
    val playback: StateFlow<PlayerState> = player.state

    /**
     * Recomputed whenever the station list, the filters or the favorites change. It is empty until
     * all three have emitted once.
     */
    val visibleStations: StateFlow<List<Station>> = combine(
        _stations, _filters, favorites,
    ) { s, f, fav -> applyFilters(s.all, f, fav) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _chart = MutableStateFlow<LoadState<ChartResponse>>(LoadState())
    val chart: StateFlow<LoadState<ChartResponse>> = _chart

    private val _contest = MutableStateFlow<LoadState<ContestResponse>>(LoadState())
    val contest: StateFlow<LoadState<ContestResponse>> = _contest

    /** Last song per station ID. */
    private val _nowPlaying = MutableStateFlow<Map<Int, NowPlaying>>(emptyMap())
    val nowPlaying: StateFlow<Map<Int, NowPlaying>> = _nowPlaying

    /** Listener history per station ID. */
    private val _listenerHistory = MutableStateFlow<Map<Int, ListenerHistory>>(emptyMap())
    val listenerHistory: StateFlow<Map<Int, ListenerHistory>> = _listenerHistory

    /**
     * Buffered, so messages sent with no collector wait in the queue. Each message reaches only
     * one collector.
     */
    internal val _messages = Channel<String>(Channel.BUFFERED)
    /** Status messages for the UI. */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Contest-action locks per station ID. */
    internal val _voteLocks = MutableStateFlow<Map<Int, Long>>(emptyMap())
    val voteLocks: StateFlow<Map<Int, Long>> = _voteLocks

    /** Tijdstip waarop de slaaptimer afloopt, of null als die uit staat. */
    internal val _sleepAt = MutableStateFlow<Long?>(null)
    val sleepAt: StateFlow<Long?> = _sleepAt

    /** Station waiting for the alarm sheet. */
    var pendingAlarmStation: Int? = null

    /** Station waiting to be played. */
    var pendingPlayStation: Int? = null

    private var sleepJob: Job? = null
    private var songJob: Job? = null

    /**
     * Reads AlarmSettings() defaults until the store emits.
     */
    val alarm: StateFlow<AlarmSettings> =
        store.alarm.stateIn(viewModelScope, SharingStarted.Eagerly, AlarmSettings())

    /** Your account profile. */
    private val _account = MutableStateFlow(Account())
    val account: StateFlow<Account> = _account

    /** The viewer's licences and managed stations for the Account dashboard. */
    private val _owner = MutableStateFlow<LoadState<OwnerResponse>>(LoadState())
    val owner: StateFlow<LoadState<OwnerResponse>> = _owner

    /** Account dashboard — the DJ-studio data. */
    private val _djData = MutableStateFlow<LoadState<DjResponse>>(LoadState())
    val djData: StateFlow<LoadState<DjResponse>> = _djData

    /** The Requests drawer data. */
    private val _requests = MutableStateFlow<LoadState<RequestsResponse>>(LoadState())
    val requests: StateFlow<LoadState<RequestsResponse>> = _requests

    /** Open a station's detail sheet from elsewhere. */
    val openStationRequest = MutableStateFlow<Int?>(null)

    /** The DJ guide; empty until loaded. */
    private val _guide = MutableStateFlow<List<ScheduleShow>>(emptyList())
    val guide: StateFlow<List<ScheduleShow>> = _guide

    /** Open the Requests tab — (stationId, section). */
    val openRequestsRequest = MutableStateFlow<Pair<Int, String>?>(null)

    /** Open a station's message sheet in the Requests drawer. */
    val openMsgbarRequest = MutableStateFlow<Pair<Int, String>?>(null)

    /** Deep-open the Settings cam-library dialog. */
    val openCamRequest = MutableStateFlow(false)

    /** Open the in-app webview for a URL + title. */
    val openWebRequest = MutableStateFlow<Pair<String, String>?>(null)

    /** Deep-jump to and open a specific Settings watch (by id). */
    val openCamWatch = MutableStateFlow<Int?>(null)

    /** Open the Account admin dashboard, already on the signup tab. */
    val openSignup = MutableStateFlow(false)
    private val _appConfig = MutableStateFlow(AppConfig())
    /** App look & on/off switches. */
    val appConfig: StateFlow<AppConfig> = _appConfig

    /** Open the Account admin dashboard, already on the app-look tab. */
    val openAppLookRequest = MutableStateFlow(false)

    /** Open the Account admin dashboard, already on the dashboard tab. */
    val openAdminDashRequest = MutableStateFlow(false)

    /** When the app config and the guide were last fetched. */
    private var appConfigAt = 0L
    /**
     * A value of 0 means not fetched yet.
     */
    private var guideAt = 0L

    /** Lenient JSON for cached data. */
    private val cacheJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

    /**
     * Starts at creation time, so the time before the first interaction is counted from when the
     * view model was built.
     */
    internal val lastInteraction = MutableStateFlow(System.currentTimeMillis())

    private val _songHits = MutableStateFlow<List<SongHit>>(emptyList())
    val songHits: StateFlow<List<SongHit>> = _songHits

    private var autoplayChecked = false

    private var dataWarned = false

    // hoeveel zenders al een "nu speelt"-verzoek hebben lopen (throttle op een trage link)
    private var enrichIndex = 0
    private val enrichRunning = java.util.concurrent.atomic.AtomicBoolean(false)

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
            combine(settings, _appConfig) { s, cfg -> AccentPairCombiner()(s, cfg) }
                .collect(AccentCollector(this@MainViewModel))
        }
        refreshAppConfig(true)
        refreshAccount()
        viewModelScope.launch {
            combine(store.favorites, settings, _account) { fav, s, acc -> SnapshotCombiner()(fav, s, acc) }
                .distinctUntilChanged()
                .collectLatest { PushSyncAction(this@MainViewModel)(it) }
        }
        viewModelScope.launch {
            store.favorites.distinctUntilChanged().collectLatest { ListenerAccountNotifier(this@MainViewModel)(it) }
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
    fun signup() { openSignup.value = true }
    /** Adopts the registered user into the account state, then reloads owner and account data. */
    fun afterRegister(r: RegisterResponse) {
        // Setting checked marks the account as known even before refreshAccount completes.
        _account.update { it.copy(user = r.user, checked = true) }
        loadOwner()
        refreshAccount()
        Track.ev(getApplication(), "register")
    }
    fun watchCam(stationId: Int) { openCamWatch.value = stationId }

    // ---- Station cache ---------------------------------------------------------------
    // The last successful station list is kept on disk so it can be shown before the
    // network answers.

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
                    loading = false,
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
        viewModelScope.launch { refreshStations(silent = silent) }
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

    /** "Hervatten waar ik gebleven was" — éénmaal per app-open. */
    internal suspend fun maybeAutoplay() {
        if (autoplayChecked) return
        // autoplayChecked stays false here, so a later load can still try to resume once the alarm
        // or shortcut has been handled.
        if (pendingAlarmStation != null || pendingPlayStation != null) return // alarm/snelkoppeling wint
        autoplayChecked = true
        val on = store.settings.first().autoplayLast
        if (!on) return
        // Something is already playing, so it is not interrupted.
        if (playback.value.stationId != null) return // speelt al
        val lastId = store.lastStation.first() ?: return
        station(lastId)?.let { play(it) }
    }

    fun setQuery(q: String) {
        _filters.update { it.copy(query = q) }
        searchSongs(q)
    }
    fun toggleLive() = _filters.update { it.copy(onlyLive = !it.onlyLive) }
    fun toggleOnlyFavorites() = _filters.update { it.copy(onlyFavorites = !it.onlyFavorites) }
    fun setOnlyLive(v: Boolean) = _filters.update { it.copy(onlyLive = v) }
    fun setOnlyFavorites(v: Boolean) = _filters.update { it.copy(onlyFavorites = v) }
    fun setCategory(key: String?) = _filters.update {
        // Choosing the active category again clears it.
        it.copy(category = if (it.category == key) null else key)
    }
    fun setSort(s: SortMode) = _filters.update { it.copy(sort = s) }

    fun toggleFavorite(id: Int) {
        Haptics.tick(getApplication())
        viewModelScope.launch { store.toggleFavorite(id) }
    }

    /**
     * Returns null when the id is not in the current list, so pending ids of removed stations do
     * nothing.
     */
    fun station(id: Int): Station? = _stations.value.all.firstOrNull { it.id == id }

    /** Start een station; toont een melding als er op dit moment geen stream is. */
    fun play(station: Station) {
        val context: Context = getApplication()
        if (Extras.onMobileData(context)) {
            if (Extras.wifiOnly.value) {
                // In wifi-only mode nothing plays or gets tracked on mobile data.
                _messages.trySend(L.t("📶 Je staat op 'alleen via wifi'. Zet dat uit bij Instellingen om via mobiele data te luisteren."))
                return
            }
            // dataWarned lives as long as the ViewModel, so the data warning shows only once per
            // ViewModel.
            if (Extras.dataWarn.value && !dataWarned) {
                dataWarned = true
                // Unknown bitrate is counted as 128 for the estimate.
                val br = station.bitrate ?: 128
                _messages.trySend(L.t("📶 Je luistert via mobiele data: ongeveer {0} MB per uur.", Extras.mbPerHour(br)))
            }
        }

        // Speel bij voorkeur het directe http-adres, anders het adres via de server;
        // ontbreken beide, dan melden we dat.
        val relative = station.playUrl
        val streamUrl = api.absolute(relative)
        // directUrl is used only when it starts with "http". stableUrl is null only when both it
        // and the server address are missing.
        val stableUrl = station.directUrl?.takeIf { it.startsWith("http") } ?: streamUrl
        if (stableUrl == null) {
            _messages.trySend(L.t("{0} heeft op dit moment geen afspeeladres.", station.name))
            return
        }

        // Datazuinig op een mobiele verbinding: speel de lagere kwaliteit als die er is,
        // met de gewone kwaliteit als terugval.
        if (Extras.lowData.value && Extras.onMobileData(context)) {
            // launch returns at once, so the tracking and rememberPlayed below can run before the
            // player is started here.
            viewModelScope.launch {
                val look = StationLookCache.get(this@MainViewModel, station.id)
                val lowUrl = look.lowUrl?.takeIf { it.startsWith("http") }
                // The last argument is the fallback: the normal stable address when the lower
                // quality is used, otherwise the server address.
                player.play(station.id, station.name, lowUrl ?: stableUrl,
                    station.logoUrl, if (lowUrl != null) stableUrl else streamUrl)
                if (lowUrl != null) _messages.trySend(L.t("📶 Datazuinig: {0} speelt in lagere kwaliteit.", station.name))
            }
        } else {
            player.play(station.id, station.name, stableUrl, station.logoUrl, streamUrl)
        }
        Track.ev(getApplication(), "play", station.id)
        viewModelScope.launch {
            store.rememberPlayed(station.id)
            api.registerListen(station.id)
        }
        // Favorite ids that are missing from the current list are dropped before the shortcuts are
        // built.
        val fav = favorites.value.mapNotNull { id -> _stations.value.all.firstOrNull { it.id == id } }
        AppShortcuts.update(context, station, fav)
    }

    /** Speel een station, of pauzeer/hervat als het al dat station is. */
    fun playOrToggle(station: Station) {
        // Tapping the station that is already playing pauses or resumes it instead of restarting
        // the stream.
        if (playback.value.stationId == station.id) player.togglePause() else play(station)
    }

    /** "Verras me": kies een ander live station. Toont de naam als melding. */
    fun surprise(): Int? {
        val current = playback.value.stationId
        // The current station and stations without a play address are never picked.
        val live = _stations.value.all.filter { it.isOnline && it.playUrl != null && it.id != current }
        val pick = live.randomOrNull()
        if (pick == null) {
            _messages.trySend(L.t("Er is nu geen station live."))
            return null
        }
        play(pick)
        _messages.trySend("🎲 " + pick.name)
        return pick.id
    }

    /**
     * Sla over naar de vorige/volgende zender. Speelt er een favoriet, dan wordt door de
     * favorieten gelopen; anders door de zenders in beeld.
     */
    fun skip(forward: Boolean) {
        val id = playback.value.stationId ?: return
        val fav = favorites.value
        // A playing favorite cycles through all favorites in list order, even ones the current
        // filters hide.
        val pool = if (id in fav) _stations.value.all.filter { it.id in fav } else visibleStations.value
        val pl0 = pool.filter { it.playUrl != null }
        // With fewer than two playable stations there is nothing to skip to, so playback stays as
        // it is.
        if (pl0.size < 2) return
        val idx = pl0.indexOfFirst { it.id == id }
        val step = if (forward) 1 else pl0.size - 1
        // Stepping back adds size - 1 so the index stays non-negative: with 5 stations at index 0,
        // (0 + 4) % 5 = 4 wraps to the last one. If the playing station is not in the pool (idx is
        // -1), the first one plays.
        play(if (idx < 0) pl0.first() else pl0[(idx + step) % pl0.size])
    }

    /**
     * Het huidige liedje van de spelende zender: eerst uit de nu-speelt-gegevens, dan uit
     * de zenderlijst, en anders de streamtitel van de afspeler.
     */
    fun currentSong(): CurrentSong? {
        val id = playback.value.stationId ?: return null
        val np = _nowPlaying.value[id]
        val st = station(id)
        // Now-playing data is used only when songTitle or title is not blank, and songTitle comes
        // before title.
        if (np != null && !(np.songTitle.isNullOrBlank() && np.title.isNullOrBlank()))
            return CurrentSong(np.songTitle?.takeIf { it.isNotBlank() } ?: np.title, np.artist, np.artUrl)
        if (st != null && !(st.songTitle.isNullOrBlank() && st.title.isNullOrBlank()))
            return CurrentSong(st.songTitle?.takeIf { it.isNotBlank() } ?: st.title, st.artist, st.artUrl)
        // The stream title is the last resort and carries no artist or art.
        playback.value.streamTitle?.takeIf { it.isNotBlank() }?.let { return CurrentSong(it, null, null) }
        return null
    }

    fun playStation(s: Station) = play(s)

    /** Zet (of haal) een slaaptimer van [minutes] minuten. null of 0 = uit. */
    fun setSleepTimer(minutes: Int?) {
        // Any running timer is cancelled first, so at most one sleep job exists and turning the
        // timer off also stops the pending one.
        sleepJob?.cancel()
        if (minutes == null || minutes <= 0) {
            _sleepAt.value = null
            return
        }
        // Long arithmetic keeps large minute counts from overflowing Int; 90 minutes gives
        // 5,400,000 ms after now.
        val end = System.currentTimeMillis() + minutes * 60_000L
        _sleepAt.value = end
        sleepJob = viewModelScope.launch { runSleepTimer(minutes) }
        // trySend never suspends; if the buffered channel is full the message is dropped.
        _messages.trySend(L.t("Slaaptimer staat op {0} minuten", minutes))
    }

    /**
     * Bewaart het huidige nummer van het spelende station in de geschiedenis.
     */
    internal fun recordCurrentSong() {
        // Nothing is recorded unless a station is playing, history is enabled and the current song
        // has text.
        val ps = player.state.value
        val id = ps.stationId ?: return
        if (!ps.isPlaying) return
        if (!settings.value.keepHistory) return
        val cs = currentSong() ?: return
        val song = cs.text ?: return
        viewModelScope.launch {
            store.addHeard(
                HeardSong(
                    text = song,
                    artist = cs.artist,
                    title = cs.title,
                    station = ps.stationName ?: station(id)?.name ?: "",
                    stationId = id,
                    artUrl = cs.artUrl,
                    at = System.currentTimeMillis()
                )
            )
        }
    }

    fun clearHistory() {
        viewModelScope.launch { store.clearHistory() }
    }

    fun setAutoplay(v: Boolean) {
        viewModelScope.launch { store.setAutoplay(v) }
    }

    fun setGridView(v: Boolean) {
        viewModelScope.launch { store.setGridView(v) }
    }

    fun setKeepHistory(v: Boolean) {
        viewModelScope.launch { store.setKeepHistory(v) }
    }

    fun setAccent(i: Int) {
        getApplication<Application>().getSharedPreferences("extras", Context.MODE_PRIVATE)
            .edit().putBoolean("accent_chosen", true).apply()
        // The accent changes immediately, before the store write completes.
        StColors.setAccentIndex(i)
        viewModelScope.launch { store.setAccent(i) }
    }

    /** Zet de melding "favoriet live" aan of uit (en legt vast welke favorieten nu live zijn). */
    fun setLiveAlerts(v: Boolean) {
        viewModelScope.launch {
            store.setLiveAlerts(v)
            if (v) {
                // Nulpunt: de favorieten die op dit moment al live zijn.
                val onlineIds = _stations.value.all
                    .filter { it.id in favorites.value && it.isOnline }
                    .map { it.id }
                    .toSet()
                // The baseline is stored in this coroutine before LiveAlerts.sync runs, so it is
                // already saved by then.
                store.setLastOnlineFavorites(onlineIds)
            }
            nl.evsator.app.alerts.LiveAlerts.sync(getApplication())
            _messages.trySend(
                if (v) L.t("Je krijgt een melding als een favoriet live gaat.")
                else L.t("Live-meldingen staan uit.")
            )
        }
    }

    /** Bewaart de wekker en (her)plant hem. */
    fun saveAlarm(a: AlarmSettings) {
        viewModelScope.launch {
            store.saveAlarm(a)
            // A null result means no alarm time was set; the checks below report disabled and
            // missing station before that.
            val sched = nl.evsator.app.alarm.AlarmScheduler.apply(getApplication(), a)
            if (!a.enabled) {
                _messages.trySend(L.t("Wekker staat uit."))
            } else if (a.stationId == null) {
                _messages.trySend(L.t("Kies eerst een station voor de wekker."))
            } else if (sched == null) {
                _messages.trySend(L.t("Wekker kon niet worden gezet."))
            } else {
                // Integer division drops any partial minute; 125 remaining minutes shows as 2
                // hours and 5 minutes.
                val mins = ((sched - System.currentTimeMillis()) / 60_000).toInt()
                _messages.trySend(
                    L.t("⏰ Wekker gaat over {0} uur en {1} minuten", mins / 60, mins % 60)
                )
            }
        }
    }

    /** Springt naar het volgende/vorige online station: favorieten eerst. */
    fun zap(dir: Int) {
        val favs = favorites.value
        val list = _stations.value.all
            .filter { it.isOnline && it.playUrl != null }
            .sortedWith(compareByDescending<Station> { it.id in favs }.thenByDescending { it.listeners ?: 0 })
        if (list.isEmpty()) return
        val cur = list.indexOfFirst { it.id == player.state.value.stationId }
        // The double modulo keeps the index in range for negative dir and wraps at both ends. With
        // 5 stations, cur 0 and dir -1 this gives (-1 % 5 + 5) % 5 = 4, the last station. If the
        // current station is not in the list, it starts at index 0.
        val next = list[((if (cur >= 0) cur + dir else 0) % list.size + list.size) % list.size]
        play(next)
        _messages.trySend("\uD83D\uDCFB " + next.name)
    }

    fun touch() {
        lastInteraction.value = System.currentTimeMillis()
    }

    /** Speelt een station op naam (spraak/zoekterm); zonder naam het laatst beluisterde. */
    fun playByQuery(query: String) {
        viewModelScope.launch {
            if (_stations.value.all.isEmpty()) runCatching { refresh(true) }
            // Max. ~5 s wachten tot de zenderlijst geladen is.
            var tries = 0
            // This waits at most 20 × 250 ms = 5 s, then continues with whatever list is there.
            while (_stations.value.all.isEmpty() && tries++ < 20) delay(250)
            val all = _stations.value.all
            fun norm(s: String) = s.lowercase(Locale.ROOT).replace(Regex("[^a-z0-9]"), "")
            // Filler words are removed as whole words before normalizing, so "speel radio x"
            // becomes "x". The norm step then drops every character outside a-z and 0-9.
            val q = norm(
                query.lowercase(Locale.ROOT)
                    .replace(Regex("\\b(op|on|auf|streamtoppers|radio|speel|play|spiel)\\b"), " ")
                    .trim()
            )
            val station = if (q.isNotBlank()) {
                // An exact normalized name match wins. Otherwise a substring match in either
                // direction is used, and online adds 1000 points, so an offline station beats an
                // online one only with over 1000 more listeners.
                all.firstOrNull { norm(it.name) == q }
                    ?: all.filter { norm(it.name).contains(q) || q.contains(norm(it.name)) }
                        .maxByOrNull { (if (it.isOnline) 1000 else 0) + (it.listeners ?: 0) }
            } else {
                // A blank query plays the most recent station. With no recent entry nothing
                // matches and the not-found message is sent.
                all.firstOrNull { it.id == store.recent.first().firstOrNull() }
            }
            if (station != null) {
                play(station)
                openStationRequest.value = station.id
            } else {
                _messages.trySend(L.t("Geen station gevonden voor \u201c{0}\u201d.", query))
            }
        }
    }

    internal fun accentChosen(): Boolean =
        getApplication<Application>().getSharedPreferences("extras", Context.MODE_PRIVATE)
            .getBoolean("accent_chosen", false)

    private fun loadCachedAppConfig() {
        val raw = getApplication<Application>()
            .getSharedPreferences("extras", Context.MODE_PRIVATE)
            .getString("app_config", null) ?: return
        api.parseAppConfig(raw)?.let { _appConfig.value = it }
    }

    /** Debounced songzoekactie: gedurende typen, alleen bij ≥3 tekens, geen API-overbelasting. */
    private fun searchSongs(q: String) {
        // Only the last keystroke's search runs, 450 ms after typing stops. Terms under 3
        // characters clear the hits.
        songJob?.cancel()
        val term = q.trim()
        if (term.length < 3) { _songHits.value = emptyList(); return }
        songJob = viewModelScope.launch {
            delay(450)
            try {
                _songHits.value = api.songSearch(term).items
            } catch (_: Throwable) { /* typen gaat door — geen fout-bombardement */ }
        }
    }

    /** Start het station uit een notificatie; is de lijst nog niet geladen, dan later. */
    fun playFromNotification(stationId: Int) {
        // The open request is set even when playback is deferred until the list loads.
        station(stationId)?.let { play(it) } ?: run { pendingPlayStation = stationId }
        openStationRequest.value = stationId
    }
    fun onAlarmFired(stationId: Int) {
        Track.ev(getApplication<Application>(), "alarm", stationId)
        // The next alarm is rescheduled even when playback is deferred.
        AlarmScheduler.reschedule(getApplication<Application>())
        // Zenderlijst nog leeg: alarm onthouden tot de stations geladen zijn.
        if (_stations.value.all.isEmpty()) { pendingAlarmStation = stationId; return }
        startAlarm(stationId)
    }

    fun refreshAppConfig(force: Boolean = false) {
        // Max. 1×/5 min verversen, tenzij geforceerd; bij een netwerkfout
        // wordt de timestamp gewist zodat de volgende aanroep opnieuw probeert.
        val now = System.currentTimeMillis()
        if (!force && now - appConfigAt < 300_000L) return
        // The timestamp is set before fetching, so repeated calls within 5 minutes start no second
        // request. Only a network failure resets it, while a parse failure or a non-ok config
        // waits the full 5 minutes.
        appConfigAt = System.currentTimeMillis()
        viewModelScope.launch {
            val raw = try { api.appConfigRaw() } catch (_: Throwable) { null }
                ?: run { appConfigAt = 0L; return@launch }
            val cfg = api.parseAppConfig(raw) ?: return@launch
            // Alleen een geldige respons toepassen en bewaren.
            if (cfg.ok) {
                _appConfig.value = cfg
                getApplication<Application>().getSharedPreferences("extras", Context.MODE_PRIVATE)
                    .edit().putString("app_config", raw).apply()
            }
        }
    }

    /** Past een configuratie direct toe en bewaart die in de cache. */
    fun setAppConfig(c: AppConfig) {
        // Alleen geldige configuraties toepassen.
        if (!c.ok) return
        _appConfig.value = c
        appConfigAt = System.currentTimeMillis()
        getApplication<Application>().getSharedPreferences("extras", Context.MODE_PRIVATE)
            .edit().putString("app_config", Json.encodeToString(AppConfig.serializer(), c)).apply()
    }

    /** UI-eenmalig bericht. */
    fun toast(text: String) { _messages.trySend(text) }

    /**
     * Wekker: start [stationId] op laag volume en draai het volume daarna in
     * 20 stappen (~30 seconden) helemaal open.
     */
    internal fun startAlarm(stationId: Int) {
        // An unknown station ends the alarm silently: no playback and no message.
        val st = station(stationId) ?: return
        player.setVolume(0.1f)
        play(st)
        _messages.trySend(L.t("\u23f0 Goedemorgen! {0} speelt.", st.name))
        // zacht openlopen: 20 stapjes over ~30 s naar 100%
        viewModelScope.launch {
            delay(2_000)
            for (i in 1..20) {
                // Step i sets 0.1 + 0.9·i/20, so i=1 gives 0.145 and i=20 gives exactly 1.0; the
                // last step lands about 30.5 s after the start (2 s + 19 × 1.5 s).
                player.setVolume(0.1f + 0.9f * i / 20f)
                delay(1_500)
            }
        }
    }

    // --- Account ---------------------------------------------------------
    fun refreshAccount() {
        viewModelScope.launch {
            val me = runCatching { api.me() }.getOrNull()
            // A failed me-call still yields a logged-in account with neither user nor DJ set,
            // unlike prepareStudioSession.
            _account.value = Account(user = me?.user, dj = me?.dj, checked = true)
        }
    }

    /** @return (doe 2FA, foutmelding) */
    suspend fun login(identifier: String, password: String, code: String, remember: Boolean = true): Pair<Boolean, String?> {
        val r = api.login(identifier, password, code, remember)
        return if (r.ok) {
            _account.update { it.copy(user = r.user, checked = true) }
            loadOwner()
            Track.ev(getApplication<Application>(), "login")
            _messages.trySend(L.t("Welkom, {0}!", r.user?.username ?: ""))
            // First value means "2FA needed"; success never asks for it.
            false to null
        } else {
            r.need2fa to (r.error ?: L.t("Inloggen mislukt."))
        }
    }

    suspend fun djLogin(station: String, password: String, remember: Boolean = true): String? {
        val r = api.djLogin(station, password, remember)
        return if (r.ok) {
            _account.update { it.copy(dj = r.dj, checked = true) }
            loadDj()
            Track.ev(getApplication<Application>(), "dj_login")
            // Without remember support on the server, the warning replaces the welcome.
            _messages.trySend(if (remember && !r.rememberSupported)
                L.t("Ingelogd. Let op: ingelogd blijven werkt pas als de beheerder app_dj_remember.sql heeft uitgevoerd.")
            else L.t("Welkom in de studio, {0}!", r.dj?.name ?: ""))
            null
        } else r.error ?: L.t("Inloggen mislukt.")
    }

    fun logout(who: String) {
        Track.ev(getApplication<Application>(), "logout", info = who)
        viewModelScope.launch {
            runCatching { api.logout(who) }
            _account.update {
                when (who) {
                    "user" -> it.copy(user = null)
                    "dj" -> it.copy(dj = null)
                    else -> Account(checked = true)
                }
            }
            // "user" clears only the owner data, "dj" only the DJ data, and any other value clears
            // both.
            if (who != "dj") _owner.value = LoadState()
            if (who != "user") _djData.value = LoadState()
            _messages.trySend(L.t("Je bent uitgelogd."))
        }
    }

    /** Live/archief in Chrome openen via een handoff-URL. */
    suspend fun openLiveInChrome(context: Context, path: String) {
        // lokale weergave pauzeren, niet bij casten
        val pausedStream = player.state.value.run { isPlaying && castDevice == null }
        if (pausedStream) player.pause()
        api.me()
        val url = api.handoff(path) ?: (api.baseUrl + path)
        // Without a handoff URL the plain base URL is used, which normally lacks the handoff
        // marker and triggers the manual-login hint.
        if (!url.contains("app_handoff")) {
            _messages.trySend(L.t(
                "Automatisch inloggen lukte niet. Log in Chrome even in (vink Onthoud mij aan)."))
        }
        Links.chrome(context, url)
    }

    /**
     * Verse me-aanroep vóór DJ-opstart; werkt de account alleen bij als de
     * aanroep lukt.
     */
    suspend fun prepareStudioSession() {
        // On failure the existing account stays untouched.
        val me = runCatching { api.me() }.getOrNull() ?: return
        _account.value = Account(user = me.user, dj = me.dj, checked = true)
    }

    // --- Eigenaar ---
    fun loadOwner() {
        viewModelScope.launch {
            // Keeps the previous data visible while loading and clears only the old error.
            _owner.update { it.copy(loading = true, error = null) }
            val r = runCatching { api.owner() }.getOrNull()
            // A null result means the call threw. A reply with ok false clears the owner login, so
            // the account state reflects the rejected session.
            _owner.value = if (r == null) LoadState(error = L.t("Geen verbinding."))
                else if (!r.ok) { _account.update { it.copy(user = null) }; LoadState(error = r.error) }
                else LoadState(data = r)
        }
    }


    // --- DJ ---
    fun loadDj() {
        viewModelScope.launch {
            _djData.update { it.copy(loading = true, error = null) }
            val r = runCatching { api.djStreams() }.getOrNull()
            _djData.value = if (r == null) LoadState(error = L.t("Geen verbinding."))
                else if (!r.ok) { _account.update { it.copy(dj = null) }; LoadState(error = r.error) }
                else LoadState(data = r)
        }
    }

    // --- Verzoeken ---
    fun loadRequests(streamId: Int, tab: String) {
        viewModelScope.launch {
            _requests.update { it.copy(loading = true, error = null) }
            val r = runCatching { api.requests(streamId, tab) }.getOrNull()
            // Unlike owner and DJ loading, a failure here leaves the login untouched.
            _requests.value = if (r == null || !r.ok) LoadState(error = r?.error ?: L.t("Geen verbinding."))
                else LoadState(data = r)
        }
    }

    // Ververst de verzoeken elke 20 seconden; fouten laten de huidige lijst staan.
    suspend fun requestsLoop(streamId: Int, tab: String) {
        // Runs until the calling coroutine is cancelled, since delay is cancellable. It never sets
        // loading, so a refresh shows no spinner, and a failed fetch is skipped silently.
        while (true) {
            val r = runCatching { api.requests(streamId, tab) }.getOrNull()
            if (r != null && r.ok) _requests.value = LoadState(data = r)
            delay(20_000)
        }
    }

    fun setRequestStatus(streamId: Int, id: Long, status: String, tab: String) {
        viewModelScope.launch {
            val r = runCatching { api.setRequestStatus(streamId, id, status) }.getOrNull()
            if (r == null || !r.ok) _messages.trySend(r?.error ?: L.t("Niet gelukt."))
            // Reloads whether or not the change succeeded, so the list always matches the server.
            loadRequests(streamId, tab)
        }
    }

    /**
     * A null id empties the played and skipped lists rather than removing one request.
     */
    fun deleteRequest(streamId: Int, id: Long?, tab: String) {
        viewModelScope.launch {
            val r = runCatching { api.deleteRequest(streamId, id) }.getOrNull()
            if (r != null && r.ok) _messages.trySend(if (id == null) L.t("Lijst leeggemaakt.") else L.t("Verzoekje verwijderd."))
            else _messages.trySend(r?.error ?: L.t("Niet gelukt."))
            loadRequests(streamId, tab)
        }
    }

    // ---- request / vote -------------------------------------------------------------------
    suspend fun requestForm(stationId: Int): RequestForm = try {
        api.requestForm(stationId)
    } catch (_: Throwable) {
        // Any failure, network or parsing, becomes a form that carries the message, so callers
        // never see an exception.
        RequestForm(reason = L.t("Geen verbinding."))
    }

    // Returns null on success, otherwise an error message to show
    suspend fun sendSongRequest(
        stationId: Int, song: String, name: String?, message: String?, token: String?,
    ): String? {
        val r = try {
            api.sendSongRequest(stationId, song, name.orEmpty(), message.orEmpty(), token.orEmpty())
        } catch (_: Throwable) { null }
        return if (r?.ok == true) {
            Track.ev(getApplication(), "request", stationId, song); null
        } else {
            r?.error ?: L.t("Versturen is niet gelukt.")
        }
    }

    fun vote(stationId: Int, name: String = station(stationId)?.name.orEmpty()) {
        viewModelScope.launch {
            val r = try {
                api.vote(stationId)
            } catch (_: Throwable) { null }
            // A null result means the call threw. trySend never suspends, so a message is dropped
            // if the buffer is full.
            if (r == null) { _messages.trySend(L.t("Stemmen is niet gelukt — geen verbinding.")); return@launch }
            if (!r.ok) { _messages.trySend(r.error ?: L.t("Stemmen is niet gelukt.")); return@launch }
            // A repeat vote is still reported to the user, but it is neither tracked nor counted
            // toward a badge.
            if (!r.alreadyVoted) {
                Track.ev(getApplication(), "vote", stationId)
                // runCatching keeps a badge failure from skipping the thank-you message and the
                // vote-count update below.
                runCatching { Badges.recordVote(getApplication()) }   // gamification: vote badge
            }
            _messages.trySend(
                if (r.alreadyVoted) r.message ?: L.t("Je hebt al gestemd op {0}.", name)
                else L.t("👍 Bedankt voor je stem op {0}!", name)
            )
            // A later nextVoteAt for the same station replaces the earlier one. Without it, any
            // existing lock is kept.
            r.nextVoteAt?.let { _voteLocks.update { locks -> locks + (stationId to it) } }
            // Reflect the new vote counts immediately
            _stations.update { st ->
                st.copy(all = st.all.map {
                    // The counts come from the server response and replace the local values
                    // instead of being incremented.
                    if (it.id == stationId) it.copy(
                        votes = r.totalVotes, votes24h = r.votes24h, votesMonth = r.votesMonth
                    ) else it
                })
            }
            // Refresh the contest view if it's already loaded
            if (_contest.value.data != null) loadContest(force = true)
        }
    }
    fun vote(station: Station) = vote(station.id, station.name)

    // ---- now playing / history ------------------------------------------------------------
    // Polls one station's now-playing every 15 seconds until cancelled.
    suspend fun nowPlayingLoop(id: Int) {
        while (true) {
            // A failed poll keeps the last known entry and still waits the full interval.
            val np = try { api.nowPlaying(id) } catch (_: Throwable) { null }
            if (np != null) {
                _nowPlaying.update { it + (id to np) }
                // The song is recorded only for the station the player is on, not for every
                // station being polled.
                if (player.state.value.stationId == id) recordCurrentSong()
            }
            delay(15_000)
        }
    }

    fun loadListenerHistory(id: Int) {
        viewModelScope.launch {
            val h = try { api.listenerHistory(id, 24) } catch (_: Throwable) { null }
            // On failure the previously loaded history for this id stays in place.
            if (h != null) _listenerHistory.update { it + (id to h) }
        }
    }

    fun loadChart(force: Boolean = false) {
        // Without force, skip when data is already loaded or a load is running.
        if (!force && (_chart.value.data != null || _chart.value.loading)) return
        viewModelScope.launch {
            _chart.update { it.copy(loading = true, error = null) }
            runCatching { api.chart() }
                .onSuccess { response ->
                    _chart.value = LoadState(
                        data = response,
                        error = if (response.ok) null
                        else response.error ?: L.t("Hitlijst niet beschikbaar."),
                    )
                }
                .onFailure {
                    // On failure the previous data is kept and only the error is set.
                    _chart.update { it.copy(loading = false, error = L.t("Kan de hitlijst niet laden.")) }
                }
        }
    }

    fun loadContest(force: Boolean = false) {
        if (!force && (_contest.value.data != null || _contest.value.loading)) return
        viewModelScope.launch {
            _contest.update { it.copy(loading = true, error = null) }
            runCatching { api.contest() }
                .onSuccess { response ->
                    _contest.value = LoadState(data = response)
                }
                .onFailure {
                    _contest.update { it.copy(loading = false, error = L.t("Kan de stand niet laden.")) }
                }
        }
    }

    // MARK: - Filters/sortering

    private fun applyFilters(all: List<Station>, f: Filters, favs: Set<Int>): List<Station> {
        // Los de zoekterm één keer op, in plaats van per zender.
        val q = normalized(f.query.trim())
        val rawQ = f.query.trim().lowercase()
        // "87,6 FM" becomes "87.6". The "mhz" suffix is only stripped when no "fm" suffix came off
        // first.
        val fmTerm = rawQ.replace(',', '.').removeSuffix("fm").removeSuffix("mhz").trim()
        // Two or three digits, optionally a dot and up to two decimals. "87." also counts as a
        // frequency.
        val isFM = Regex("^\\d{2,3}(\\.\\d{0,2})?$").matches(fmTerm)
        val fm = if (isFM) fmTerm else null
        val fmNum = fm?.toDoubleOrNull()

        // EERST filteren, DAN ordenen — snel bij een lange lijst.
        val filtered = all.asSequence()
            .filter { !f.onlyLive || it.isOnline }
            .filter { !f.onlyFavorites || favs.contains(it.id) }
            .filter {
                when (val cat = f.category) {
                    // Geen categorie: alle zenders.
                    null -> true
                    // "Evsator": alleen zenders buiten de catalogus.
                    "__evsator" -> !it.isCatalog
                    // Geheime Zender: alléén zenders die nu online zijn.
                    "geheimezender" -> it.categories.contains("geheimezender") && it.isOnline
                    // Overige categorieën: alle zenders met die categorie,
                    // online én offline.
                    else -> it.categories.contains(cat)
                }
            }
            .filter {
                // An empty query matches every station. A frequency hit skips the text match on
                // name, city and now-playing.
                if (q.isEmpty() || fmHit(fmNum, fmTerm, it)) return@filter true
                normalized(it.name).contains(q) ||
                    (it.city?.let { c -> normalized(c).contains(q) } ?: false) ||
                    (it.nowPlaying?.let { n -> normalized(n).contains(q) } ?: false)
            }
            .toList()

        // Geheime Zender met MIX: vaste volgorde in plaats van de willekeurige mix.
        if (f.sort == SortMode.MIX && f.category == "geheimezender") {
            return filtered.sortedWith(
                compareByDescending<Station> { it.votesMonth }
                    .thenByDescending { it.listeners }
                    .thenBy { (it.name + it.id.toString()).lowercase() }
            )
        }

        if (f.sort == SortMode.MIX) return mixOrder(filtered, f.mixSeed)

        val cmp: Comparator<Station> = when (f.sort) {
            // Never reached because of the return above. It is kept so the when covers every
            // SortMode.
            SortMode.MIX -> compareBy<Station> { it.name.lowercase() }
            // For equal listener counts, ranked stations come first, then by ascending rank. A
            // missing topRank counts as 999_999, which sorts as unranked.
            SortMode.LISTENERS -> compareByDescending<Station> { it.listeners }
                .thenByDescending { (it.topRank ?: 999_999) < 999_999 }
                .thenBy { it.topRank ?: 999_999 }
            SortMode.VOTES -> compareByDescending<Station> { it.votesMonth }
                .thenByDescending { (it.topRank ?: 999_999) < 999_999 }
                .thenBy { it.topRank ?: 999_999 }
            SortMode.NAME -> compareBy<Station> { it.name.lowercase() }
        }

        return filtered.sortedWith(cmp)
    }

    /** Frequentie-zoeken: tolerant, en de prefix "87" vindt al "87,6 FM". */
    private fun fmHit(fmNum: Double?, q: String, s: Station): Boolean {
        if (fmNum == null) return false
        val raw = s.fm?.replace(',', '.')?.filter { it.isDigit() || it == '.' } ?: return false
        // Prefix match on the cleaned frequency: "87" finds "87,6 FM", which becomes "87.6" after
        // the replace and filter above.
        if (raw.startsWith(q)) return true
        val n = raw.toDoubleOrNull() ?: return false
        // Within ±0.051 MHz, so 87.55 finds 87.6. The extra 0.001 absorbs floating-point error on
        // a difference of exactly 0.05.
        return abs(n - fmNum) < 0.051
    }

    /**
     * Variété plutôt que popularité pure. Les stars restent nettement favorisées
     * selon leurs votes du mois, mais les différents types de stations ont encore
     * une chance réelle. Les stations hors-ligne passent en queue sans être cachées.
     */
    private fun mixKind(station: Station): Int = when {
        // Kind 0 is a non-catalog station, 1 Geheime Zender, and 2 every other catalog station.
        // This order decides who leads each round.
        !station.isCatalog -> 0
        station.categories.contains("geheimezender") -> 1
        else -> 2
    }

    private fun mixOrder(list: List<Station>, seed: Long): List<Station> {
        val keys = HashMap<Int, Double>(list.size * 2)
        list.forEach { s ->
            val r = Random(seed xor (s.id * -7046029254386353131L)).nextDouble().coerceIn(1e-9, 1.0)
            // Negative vote counts are clamped to 0, so the weight is never below 1.
            val weight = 1.0 + sqrt(s.votesMonth.coerceAtLeast(0).toDouble())
            // Weighted random order: each key is r^(1/weight), sorted high to low. With r = 0.5, a
            // station with 100 monthly votes has weight 11 and key ≈ 0.939, while one with 0 votes
            // has weight 1 and key 0.5. Popular stations usually win, but not always.
            keys[s.id] = r.pow(1.0 / weight)
        }
        val online = list.filter { it.isOnline }
        val offline = list.filter { !it.isOnline }

        fun interleave(block: List<Station>): List<Station> {
            val groups = block.groupBy(::mixKind)
            // Vaste volgorde van de soorten: 0, 1, 2.
            val buckets = (0..2).map { kind ->
                (groups[kind] ?: emptyList()).sortedByDescending { keys[it.id] ?: 0.0 }.iterator()
            }
            val result = ArrayList<Station>(block.size)
            // Round-robin over kinds 0, 1, 2, one station from each per round. Exhausted kinds are
            // skipped, so 3 of kind 0 and 1 of kind 2 give 0, 2, 0, 0.
            while (buckets.any { it.hasNext() }) {
                for (bucket in buckets) if (bucket.hasNext()) result.add(bucket.next())
            }
            return result
        }

        // Offline stations stay in the list but always come after every online one.
        return interleave(online) + interleave(offline)
    }

    /**
     * Lowercases, then decomposes and drops combining marks, so "Café" matches the query "cafe".
     */
    private fun normalized(s: String): String =
        Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")

    override fun onCleared() {
        // Releases the player connection before the ViewModel is torn down.
        player.release()
        super.onCleared()
    }

    /** Runs while the screen is at least STARTED (StreamTopApp): the silent auto refresh. */
    suspend fun collectLifecycleFlows() = autoRefreshLoop()

    /**
     * After a listener-account sync the merged favourites already reach [favorites] through the
     * store, so there is nothing left to take over here.
     */
    fun setRemoteFavoritesAndRatings(all: Set<Int>) {}
}
