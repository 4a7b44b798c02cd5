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
import kotlin.Pair

/**
 * Store-backed flows use SharingStarted.Eagerly, so their value stays current for the whole life
 * of the view model. Until the store emits, each shows its default (empty, AppSettings(),
 * AlarmSettings()).
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val api = StreamTopApi()
    private val store = LocalStore(application)
    private val player = PlayerConnection(application)

    /**
     * Stays Loading until stations arrive. Until then visibleStations is empty.
     */
    private val _stations = MutableStateFlow<StationsState>(StationsState.Loading)
    val stations: StateFlow<StationsState> = _stations

    private val _filters = MutableStateFlow(Filters())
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

    /** Stations after applying the filters; demo-flagged ones are always in
     *  debug builds but hidden in release unless allowDemoStations is on.
     *  Sort order comes from AppSettings.station_sort. */
    val visibleStations: StateFlow<List<Station>> = combine(_stations, filters, store.favorites, store.settings) { st, f, favs, sets ->
        val base = (st as? StationsState.Ready)?.stations ?: return@combine emptyList()
        // Every rule must pass. A listeners filter of 0 or below means no minimum. A null category
        // or null bitrate means any value. car_only stations appear only when the car filter is
        // on.
        val filtered = base.filter { s ->
            (BuildConfig.DEBUG || sets.allowDemoStations || !s.demo) &&
            (f.car || !s.car_only) &&
            (f.listeners <= 0 || s.current_listeners >= f.listeners) &&
            (!f.onlyFavorites || s.id in favs) &&
            (f.category == null || f.category in s.categories) &&
            (f.bitrate == null || s.bitrate == f.bitrate)
        }
        // RECENT_SONG and VOTES read _nowPlaying and _contest by their current value, since
        // neither flow is combined here. A change to only those two does not re-sort; the list is
        // rebuilt only when stations, filters, favorites or settings emit.
        when (sets.station_sort) {
            // Names are lowercased so upper and lower case sort together.
            StationSort.NAME_ASC -> filtered.sortedBy { it.name.lowercase() }
            StationSort.NAME_DESC -> filtered.sortedByDescending { it.name.lowercase() }
            // Whatever station_sort value falls through to the else branch gets stations with
            // listeners first, then by name ignoring case.
            StationSort.LISTENERS_ASC -> filtered.sortedBy { it.current_listeners }
            StationSort.LISTENERS_DESC -> filtered.sortedByDescending { it.current_listeners }
            // Booleans sort false before true, so descending puts contest-enabled stations first.
            StationSort.SONG_REQUESTS -> filtered.sortedByDescending { it.contest_enabled }
            StationSort.RECENT_SONG -> {
                val np = _nowPlaying.value
                // Prefers started_at over played_at. Stations with no now-playing entry get 0 and
                // sink to the bottom. sortedByDescending is stable, so ties keep their filtered
                // order.
                filtered.sortedByDescending { np[it.id]?.let { n -> n.started_at ?: n.played_at } ?: 0L }
            }
            StationSort.VOTES -> {
                // Vetoes are only looked up when the contest is Ready and has a campaign_id;
                // otherwise veto stays null for every station.
                val cid = (_contest.value as? LoadState.Ready)?.value?.contest?.campaign_id
                filtered.sortedByDescending { s ->
                    val veto = cid?.let { settings.value.cam_vetoed?.get(it) }
                    // Rank 1 is voted or vetoed in the store, rank 0 is untouched, and rank -1 is
                    // vetoed in settings for the current campaign. Descending order puts that last
                    // group at the end.
                    if (veto != null && s.id in veto) -1 else
                        if (store.isContestVoted(s.id) || store.isContestVetoed(s.id)) 1 else 0
                    }
            }
            else -> filtered.sortedWith(
                compareByDescending<Station> { it.current_listeners > 0 }
                    .thenBy { it.name.lowercase() }
            )
        }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /**
     * Loading until the first chart fetch.
     */
    private val _chart = MutableStateFlow<LoadState<ChartResponse>>(LoadState.Loading)
    val chart: StateFlow<LoadState<ChartResponse>> = _chart

    /**
     * VOTES sorting reads this through its campaign_id.
     */
    private val _contest = MutableStateFlow<LoadState<ContestResponse>>(LoadState.Loading)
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
    private val _messages = Channel<String>(Channel.BUFFERED)
    /** Status messages for the UI. */
    val messages: Flow<String> = _messages.receiveAsFlow()

    /** Contest-action locks per station ID. */
    private val _voteLocks = MutableStateFlow<Map<Int, Long>>(emptyMap())
    val voteLocks: StateFlow<Map<Int, Long>> = _voteLocks

    /** Sleep-timer end time in epoch milliseconds, 0 when off. */
    private val _sleepAt = MutableStateFlow<Long>(0L)
    val sleepAt: StateFlow<Long> = _sleepAt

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
    private val _owner = MutableStateFlow<LoadState<OwnerResponse>>(LoadState.Loading)
    val owner: StateFlow<LoadState<OwnerResponse>> = _owner

    /** Account dashboard — the DJ-studio data. */
    private val _djData = MutableStateFlow<LoadState<DjResponse>>(LoadState.Loading)
    val djData: StateFlow<LoadState<DjResponse>> = _djData

    /** The Requests drawer data. */
    private val _requests = MutableStateFlow<LoadState<RequestsResponse>>(LoadState.Loading)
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
    private val cacheJson = Json { ignoreUnknownKeys = true; coerceInputValues = true }

    /**
     * Starts at creation time, so the time before the first interaction is counted from when the
     * view model was built.
     */
    private val lastInteraction = MutableStateFlow(System.currentTimeMillis())

    private val _songHits = MutableStateFlow<List<SongHit>>(emptyList())
    val songHits: StateFlow<List<SongHit>> = _songHits

    private var autoplayChecked = false

    private var dataWarned = false

}
