package nl.evsator.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import nl.evsator.app.alarm.AlarmScheduler
import nl.evsator.app.data.AppConfig
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.SongHit
import nl.evsator.app.data.Station
import nl.evsator.app.data.Track
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerConnection
import java.util.Locale

// Members of MainViewModel used here but declared elsewhere in the class:
//   val api: StreamTopApi
//   val recent: StateFlow<List<Int>>
//   val openStationRequest: MutableStateFlow<Int>
//   internal val _stations: MutableStateFlow<StationsState>
//   private val favorites: StateFlow<Set<Int>>
//   internal val _messages: Channel<String>
//   fun refresh(silent: Boolean)
//   fun station(id: Int): Station?
//   fun play(station: Station)
//   internal fun startAlarm(stationId: Int)
class MainViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = LocalStore(app)
    private val player = PlayerConnection(app)
    val lastInteraction = MutableStateFlow(0L)
    private var appConfigAt = 0L               // timestamp laatste config-fetch (TTL-check)
    private var songJob: Job? = null           // debounce-zoekactie
    internal var pendingPlayStation: Int? = null
    internal var pendingAlarmStation: Int? = null

    /** Server-config; gecachet in extras/app_config. */
    private val _appConfig = MutableStateFlow(AppConfig())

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
    private val _songHits = MutableStateFlow<List<SongHit>>(emptyList())
    val songHits: StateFlow<List<SongHit>> = _songHits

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
}
