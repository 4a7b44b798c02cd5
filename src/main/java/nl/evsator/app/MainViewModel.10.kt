package nl.evsator.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.text.Normalizer
import java.util.Random
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt
import nl.evsator.app.data.ChartResponse
import nl.evsator.app.data.ContestResponse
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.data.Station
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerConnection

// Bron van waarheid voor de stations: laadt de lijst plus de now-playing-metadata
// en biedt filters/sortering aan.

data class Filters(
    val query: String = "",
    val state: String? = null,          // null = alle landen (geen landfilter meer)
    val category: String? = null,
    val onlyLive: Boolean = false,
    val onlyFavorites: Boolean = false,
    val sort: SortMode = SortMode.LISTENERS,
    val mixSeed: Long = 0L,
)

data class LoadState<out T>(
    val loading: Boolean = false,
    val data: T? = null,
    val error: String? = null,
)

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val api = StreamTopApi()
    private val prefs = Preferences(application)
    val player = PlayerConnection(application)

    // Ruwe data — publiceer een NIEUWE lijst (toMutableList()), nooit de mutable
    // lijst zelf.
    private val _stations = MutableStateFlow<List<Station>>(emptyList())
    val stations: StateFlow<List<Station>> = _stations.asStateFlow()

    private val _nowPlaying = MutableStateFlow<Map<Int, NowPlaying>>(emptyMap())
    val nowPlaying: StateFlow<Map<Int, NowPlaying>> = _nowPlaying.asStateFlow()

    private val _listLoading = MutableStateFlow(false)
    val listLoading: StateFlow<Boolean> = _listLoading.asStateFlow()

    private val _listError = MutableStateFlow<String?>(null)
    val listError: StateFlow<String?> = _listError.asStateFlow()

    val favorites: StateFlow<Set<Int>> = prefs.favorites
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptySet())

    // Filters/sortering
    private val _filters = MutableStateFlow(Filters())
    val filters: StateFlow<Filters> = _filters.asStateFlow()

    private val _visible = MutableStateFlow<List<Station>>(emptyList())
    val visible: StateFlow<List<Station>> = _visible.asStateFlow()

    // Landcodes die in de lijst voorkomen, voor de landkiezer. Originele
    // volgorde behouden.
    private val _stateCodes = MutableStateFlow<List<String>>(emptyList())
    val stateCodes: StateFlow<List<String>> = _stateCodes.asStateFlow()

    // Hitlijst.
    private val _chart = MutableStateFlow(LoadState<ChartResponse>())
    val chart: StateFlow<LoadState<ChartResponse>> = _chart.asStateFlow()

    // Kijkcijferbattle.
    private val _contest = MutableStateFlow(LoadState<ContestResponse>())
    val contest: StateFlow<LoadState<ContestResponse>> = _contest.asStateFlow()

    // Recent gehoord.
    val recents: StateFlow<List<RecentStation>> = prefs.recents
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        // Herstel de laatste filters (zoekterm, sortering, …) na app-restart.
        _filters.value = prefs.loadFilters()
        viewModelScope.launch {
            _filters.collect { _visible.value = applyFilters(_stations.value, it, favorites.value) }
        }
        loadStations()
    }

    private fun loadStations() {
        viewModelScope.launch {
            _listLoading.value = true
            _listError.value = null
            api.combined().onSuccess { list ->
                _stations.value = list.toMutableList()
                _visible.value = applyFilters(_stations.value, _filters.value, favorites.value)
                // Blank codes are dropped and duplicates removed, keeping first-seen order.
                _stateCodes.value = list.mapNotNull { it.state?.takeIf(String::isNotBlank) }
                    .distinct()
                if (list.isEmpty()) {
                    _listError.value = "Geen stations gevonden. Controleer je internetverbinding en probeer het opnieuw."
                } else if (prefs.loadFilters().onlyLive) {
                    _visible.value = applyFilters(_stations.value, _filters.value, favorites.value)
                }
                // Now-playing aanvullen (best effort).
                api.nowPlaying().onSuccess { np ->
                    _nowPlaying.value = np
                    _visible.value = applyFilters(_stations.value, _filters.value, favorites.value)
                }
            }.onFailure {
                _listError.value = "Kan stations niet laden. Controleer je internetverbinding."
            }
            // Reached after both success and failure of the list load.
            _listLoading.value = false
        }
    }

    fun retry() = loadStations()

    fun loadChart(force: Boolean) {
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
}
