package nl.evsator.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import nl.evsator.app.data.AppSettings
import nl.evsator.app.data.Extras
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.data.Station
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.data.Track
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerConnection
import nl.evsator.app.playback.PlayerState
import nl.evsator.app.ui.AppShortcuts
import nl.evsator.app.ui.Haptics
import nl.evsator.app.ui.StationLookCache

data class CurrentSong(val title: String?, val artist: String?, val artUrl: String?)

data class StationsState(
    val loading: Boolean = true,
    val error: String? = null,
    val all: List<Station> = emptyList(),
    val teams: List<Team> = emptyList(),
)

data class Filters(
    val query: String = "",
    val category: String? = null,        // genre / land / team / "fav"
    val onlyLive: Boolean = false,
    val onlyFavorites: Boolean = false,
    val sort: SortMode = SortMode.LISTENERS,
)

class MainViewModel(application: Application) : AndroidViewModel(application) {
    val api = StreamTopApi(application)
    val player = PlayerConnection(application)
    private val store = LocalStore(application)

    private val _stations = MutableStateFlow(StationsState())
    val stations: StateFlow<StationsState> = _stations

    private val _filters = MutableStateFlow(Filters())
    val filters: StateFlow<Filters> = _filters

    val favorites: StateFlow<Set<Int>> = store.favorites
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())
    val settings: StateFlow<AppSettings> = store.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, AppSettings())
    val playback: StateFlow<PlayerState> = player.state

    private val _nowPlaying = MutableStateFlow<Map<Int, NowPlaying>>(emptyMap())

    /** Gefilterde, gesorteerde stationslijst voor het scherm. */
    val visibleStations: StateFlow<List<Station>> =
        combine(_stations, filters, favorites) { s, f, favs ->
            applyFilters(s.all, f, favs)
        }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    private val _messages = Channel<String>(Channel.BUFFERED)
    val messages = _messages.receiveAsFlow()

    /** Alarm waarmee de app werd geopend; wordt verwerkt zodra de zenderlijst er is. */
    var pendingAlarmStation: Int? = null

    /** Station uit een homescreen-snelkoppeling; wordt gespeeld zodra de lijst er is. */
    var pendingPlayStation: Int? = null

    // hoeveel zenders al een "nu speelt"-verzoek hebben lopen (throttle op een trage link)
    private var enrichIndex = 0
    private val enrichRunning = java.util.concurrent.atomic.AtomicBoolean(false)

    init {
        // in het paar seconden dat de zenderlijst laadt
        SplashStore.cache?.let { c ->
            _stations.value = StationsState(
                loading = false, all = c.all, teams = c.teams,
            )
        }
        load()
        // Herstel de laatst bekende toestand tijdens het laden van de zenderlijst
        viewModelScope.launch { store.restoreSafely() }
    }

    private fun load(silent: Boolean = false) {
        // Geen "laden" tonen als er al een zenderlijst staat (zacht opfrissen)
        val hasList = _stations.value.all.isNotEmpty()
        viewModelScope.launch {
            // With a list already on screen the loading flag and the error are left as they are.
            val keepError = if (silent || hasList) _stations.value.error else null
            if (!hasList) _stations.update { it.copy(loading = true, error = keepError) }
            api.loadStations()
                .onSuccess { list ->
                    _stations.value = StationsState(
                        loading = false,
                        all = list,
                        teams = TeamCatalog.deriveTeams(list),
                    )
                    enrichNow(list)
                    // bevestig de actieve zenders
                    if (TrackEvents.isActive(getApplication())) {
                        // Only the first 24 stations of the list are reported.
                        list.take(24).forEach { Track.ev(getApplication(), "active", it.id) }
                    }
                    // Vraag RadioBrowser op de achtergrond voor zenders die hier niets hebben
                    viewModelScope.launch { api.enrichFromRadioBrowser(list, 22) }
                    // This must run before the pending alarm and shortcut are cleared below,
                    // because it checks them to step aside.
                    maybeAutoplay()
                    // Alarm heeft voorrang op de normale "laatste zender"
                    pendingAlarmStation?.let { alarmId ->
                        pendingAlarmStation = null
                        station(alarmId)?.let { play(it) }
                    }
                    // Wijs naar een homescreen-snelkoppeling: start die zender
                    pendingPlayStation?.let { playId ->
                        pendingPlayStation = null
                        station(playId)?.let { play(it) }
                    }
                }
                .onFailure {
                    // If loading fails while a list is showing, the old list stays and no error is
                    // shown.
                    if (!hasList) _stations.update {
                        it.copy(
                            loading = false,
                            error = getApplication<Application>().getString(R.string.error_load),
                        )
                    }
                }
        }
    }

    /** Handmatig opfrissen (pull-to-refresh). */
    fun refresh() = load(silent = true)

    /** "Hervatten waar ik gebleven was" — éénmaal per app-open. */
    private var autoplayChecked = false
    private suspend fun maybeAutoplay() {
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

    private var dataWarned = false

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
            return CurrentSong(np.songTitle ?: np.title, np.artist, np.artUrl)
        if (st != null && !(st.songTitle.isNullOrBlank() && st.title.isNullOrBlank()))
            return CurrentSong(st.songTitle ?: st.title, st.artist, st.artUrl)
        // The stream title is the last resort and carries no artist or art.
        playback.value.streamTitle?.takeIf { it.isNotBlank() }?.let { return CurrentSong(it, null, null) }
        return null
    }

}

private fun applyFilters(
    all: List<Station>,
    f: Filters,
    favs: Set<Int>,
): List<Station> {
    var list = all
    if (f.onlyFavorites || f.category == "fav") list = list.filter { it.id in favs }
    else {
        // Verberg zenders die al ooit dood waren zolang ze nog niet opnieuw actief zijn gezien.
        // Geldt niet als je favorieten bekijkt, zoekt of op geschiedenis sorteert — daar wil je ze wél zien.
        val inFav = f.onlyFavorites || f.category == "fav"
        val showKnownDead = inFav || f.query.isNotBlank() || f.sort == SortMode.HISTORY
        if (!showKnownDead) {
            // If a TrackEvents call fails, its set counts as empty, so no stations are hidden.
            val seen = runCatching { TrackEvents.seenOnline(null) }.getOrDefault(emptySet())
            val dead = runCatching { TrackEvents.deadIds() }.getOrDefault(emptySet())
            // A station that was once dead stays hidden until it has been seen online again.
            list = list.filter { it.id !in dead || it.id in seen }
        }
    }
    if (f.onlyLive) list = list.filter { it.isOnline }

    // Unknown categories leave the list unchanged.
    f.category?.let { cat ->
        list = when {
            cat.startsWith("genre:") -> {
                val g = cat.substringAfter("genre:")
                list.filter { g in it.genres }
            }
            cat.startsWith("country:") -> {
                val c = cat.substringAfter("country:")
                list.filter { it.country == c }
            }
            cat.startsWith("team:") -> {
                val t = cat.substringAfter("team:")
                list.filter { it.team == t }
            }
            // "gezien" = werd ooit gehoord OF ligt na beluisteren kapot; "geschiedenis" = echt aangespeeld
            cat == "gezien" -> list.filter { it.id !in Streamgeschiedenis.neverListenedIds() || it.id in Streamgeschiedenis.deadIds() }
            cat == "geschiedenis" -> list.filter { it.id !in Streamgeschiedenis.neverListenedIds() }
            else -> list
        }
    }

    // A query of only spaces does not filter anything.
    val q = f.query.trim()
    if (q.isNotEmpty()) {
        // Zoek op naam, genre, team, plaats en het huidige liedje.
        list = list.filter {
            it.name.contains(q, ignoreCase = true) ||
                it.genre?.contains(q, ignoreCase = true) == true ||
                it.team?.contains(q, ignoreCase = true) == true ||
                it.city?.contains(q, ignoreCase = true) == true ||
                it.songTitle?.contains(q, ignoreCase = true) == true ||
                it.artist?.contains(q, ignoreCase = true) == true
        }
        // Bewaar de zoekopdracht bij de recente zoekopdrachten (maximaal 5)
        val h = RecentSearches.get().toMutableList()
        // Duplicates are removed regardless of case and the newest search goes first. Searching
        // "Jazz" after "jazz" keeps one entry, "Jazz", at the top.
        h.removeAll { it.equals(q, true) }; h.add(0, q)
        RecentSearches.set(h.take(5))
    }

    list = when (f.sort) {
        // A missing listener count counts as -1, so it sorts below stations with 0 listeners. Ties
        // are ordered by lowercase name.
        SortMode.LISTENERS -> list.sortedWith(compareByDescending<Station> { it.listeners ?: -1 }.thenBy { it.name.lowercase() })
        SortMode.NAME -> list.sortedBy { it.name.lowercase() }
        SortMode.AZ -> list.sortedBy { it.name.lowercase() }
        // sortedByDescending is stable, so stations with the same count keep their earlier order.
        SortMode.MOST_VISITED -> list.sortedByDescending { RecentSearches.aantal(it.id) } // meest bezocht
        SortMode.HISTORY -> list.sortedByDescending { RecentSearches.viewMark(it.id) } // meest bekeken
        SortMode.TREND -> list.sortedWith(compareByDescending<Station> { it.listeners ?: -1 }.thenBy { it.name.lowercase() }) // Veelgehoord & trending
        // Favorites come first, then the most listeners, then name.
        SortMode.FAV_FIRST -> list.sortedWith(
            compareByDescending<Station> { it.id in favs }.thenByDescending { it.listeners ?: -1 }.thenBy { it.name.lowercase() },
        )
        SortMode.SHUFFLE -> list.sortedBy { it.name.startsWith("sony", ignoreCase = true) }
        // Stations with a city come first (false sorts before true).
        SortMode.PLAATS -> list.sortedWith(compareBy<Station> { it.city.isNullOrBlank() }.thenByDescending { it.listeners ?: -1 }.thenBy { it.name.lowercase() }) // per plaats
    }
    return list
}
