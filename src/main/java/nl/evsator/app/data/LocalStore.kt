/*
 * Persists the app's user state in one Preferences DataStore: favourite and recently played
 * station ids, heard and saved songs as JSON lists, display settings, live-check bookkeeping and
 * an alarm. Most reads are Flows mapped from the same data stream, so collectors see each
 * committed edit, while each write runs inside an edit block that does its read-modify-write as
 * one transaction. Ids and alarm days are stored as strings and parsed back with toIntOrNull, so
 * entries that don't parse are dropped instead of failing. syncExport flattens a subset of these
 * keys into a string map, and syncImport merges such a map back in without discarding local data.
 */
package nl.evsator.app.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The app's one preferences DataStore, shared by every LocalStore. */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/**
 * Every Flow below maps the whole dataStore.data stream, so each one emits on any committed change
 * to any key, not only its own.
 */
class LocalStore(internal val context: Context) {

    internal val favKey = stringSetPreferencesKey("favorites")
    internal val lastKey = intPreferencesKey("last_station")
    internal val recentKey = stringPreferencesKey("recent_stations")   // comma-separated ids, newest first
    internal val historyKey = stringPreferencesKey("song_history")     // JSON list of HeardSong, newest first
    internal val savedKey = stringPreferencesKey("saved_songs")        // JSON list of HeardSong favorites
    internal val autoplayKey = booleanPreferencesKey("autoplay_last")
    internal val gridKey = booleanPreferencesKey("grid_view")
    internal val keepHistoryKey = booleanPreferencesKey("keep_history")
    internal val accentKey = intPreferencesKey("accent")
    internal val liveAlertsKey = booleanPreferencesKey("live_alerts")
    internal val lastOnlineKey = stringSetPreferencesKey("last_online_favs")
    internal val lastCamKey = stringSetPreferencesKey("last_cam_favs")
    internal val liveCheckedKey = booleanPreferencesKey("live_checked")
    internal val alarmOnKey = booleanPreferencesKey("alarm_on")
    internal val alarmHourKey = intPreferencesKey("alarm_hour")
    internal val alarmMinKey = intPreferencesKey("alarm_min")
    internal val alarmDaysKey = stringPreferencesKey("alarm_days")     // comma-separated days, sorted
    internal val alarmStationKey = intPreferencesKey("alarm_station")
    internal val alarmStationNameKey = stringPreferencesKey("alarm_station_name")

    // ignoreUnknownKeys lets stored or synced song JSON that carries extra fields still decode;
    // historySer is the one list serializer used for history, saved songs and sync.
    internal val json = Json { ignoreUnknownKeys = true }
    internal val historySer = ListSerializer(HeardSong.serializer())

    // Stored as a set of strings; non-numeric entries are skipped, and an absent key gives an
    // empty set.
    val favorites: Flow<Set<Int>> =
        context.dataStore.data.map { it[favKey]?.mapNotNull(String::toIntOrNull)?.toSet() ?: emptySet() }

    // Order is kept as stored, which rememberPlayed writes newest first.
    val recent: Flow<List<Int>> =
        context.dataStore.data.map { it[recentKey]?.split(',')?.mapNotNull(String::toIntOrNull) ?: emptyList() }

    val lastStation: Flow<Int?> = context.dataStore.data.map { it[lastKey] }

    /** Songs you've starred, independent of history retention. */
    val saved: Flow<List<HeardSong>> =
        context.dataStore.data.map { p ->
            p[savedKey]?.let { runCatching { json.decodeFromString(historySer, it) }.getOrNull() } ?: emptyList()
        }

    /** Recently heard songs (empty if the setting is off). */
    val history: Flow<List<HeardSong>> =
        context.dataStore.data.map { p ->
            if (p[keepHistoryKey] == false) emptyList()
            else p[historyKey]?.let { runCatching { json.decodeFromString(historySer, it) }.getOrNull() } ?: emptyList()
        }

    // gridChosen is true only when the key exists at all, which tells an explicit false apart from
    // a user who never chose a layout.
    val settings: Flow<AppSettings> = context.dataStore.data.map {
        AppSettings(
            autoplayLast = it[autoplayKey] ?: false,
            gridView = it[gridKey] ?: false,
            gridChosen = gridKey in it,
            keepHistory = it[keepHistoryKey] ?: true,
            accent = it[accentKey] ?: 0,
            liveAlerts = it[liveAlertsKey] ?: true,
        )
    }

    // Unset fields fall back to 7:30 on days 1 to 5; stationId and stationName stay null until
    // saveAlarm stores them.
    val alarm: Flow<AlarmSettings> = context.dataStore.data.map { p ->
        AlarmSettings(
            enabled = p[alarmOnKey] ?: false,
            hour = p[alarmHourKey] ?: 7,
            minute = p[alarmMinKey] ?: 30,
            days = p[alarmDaysKey]?.split(',')?.mapNotNull(String::toIntOrNull)?.toSet() ?: setOf(1, 2, 3, 4, 5),
            stationId = p[alarmStationKey],
            stationName = p[alarmStationNameKey],
        )
    }

    suspend fun toggleFavorite(id: Int) {
        context.dataStore.edit { prefs ->
            val set = prefs[favKey]?.toMutableSet() ?: mutableSetOf()
            val key = id.toString()
            // remove returns false when the id was absent, and the id is then added instead: with
            // {"3"}, toggling 3 gives {} and toggling 5 gives {"3","5"}.
            if (!set.remove(key)) set.add(key)
            prefs[favKey] = set
        }
    }

    suspend fun rememberPlayed(id: Int) {
        context.dataStore.edit { prefs ->
            val list = prefs[recentKey]?.split(',')?.mapNotNull(String::toIntOrNull)?.filter { it != id }
                ?: emptyList()
            // The list is capped at 12, so the oldest id falls off once a thirteenth distinct
            // station is played.
            prefs[recentKey] = (listOf(id) + list).take(12).joinToString(",")
            prefs[lastKey] = id
        }
    }

    suspend fun addHeard(song: HeardSong) {
        context.dataStore.edit { prefs ->
            val list = prefs[historyKey]?.let { runCatching { json.decodeFromString(historySer, it) }.getOrNull() }
                ?: emptyList()
            // Only the newest entry is compared, case-insensitively, so the same song reported
            // twice in a row is stored once, but it can reappear after another song.
            if (list.firstOrNull()?.text.equals(song.text, ignoreCase = true)) return@edit // same as the latest entry
            // New songs go first and the list keeps 150 entries, dropping the oldest.
            prefs[historyKey] = json.encodeToString(historySer, (listOf(song) + list).take(150))
        }
    }

    suspend fun clearHistory() {
        context.dataStore.edit { it.remove(historyKey) }
    }

    suspend fun toggleSaved(song: HeardSong) {
        context.dataStore.edit { prefs ->
            val list = prefs[savedKey]?.let { runCatching { json.decodeFromString(historySer, it) }.getOrNull() }
                ?: emptyList()
            prefs[savedKey] = json.encodeToString(
                historySer,
                if (list.any { it.text.equals(song.text, true) }) {
                    list.filterNot { it.text.equals(song.text, true) }
                } else (listOf(song) + list).take(300),
            )
        }
    }

    suspend fun setAutoplay(v: Boolean) = context.dataStore.edit { it[autoplayKey] = v }
    // After the first call, gridChosen in settings reads true whatever the value.
    suspend fun setGridView(v: Boolean) = context.dataStore.edit { it[gridKey] = v }
    suspend fun setKeepHistory(v: Boolean) = context.dataStore.edit { it[keepHistoryKey] = v }
    suspend fun setAccent(v: Int) = context.dataStore.edit { it[accentKey] = v }
    suspend fun setLiveAlerts(v: Boolean) = context.dataStore.edit { it[liveAlertsKey] = v }

    /** Favourite ids recorded as online at the last check. */
    val lastOnlineFavorites: Flow<Set<Int>> =
        context.dataStore.data.map { it[lastOnlineKey]?.mapNotNull(String::toIntOrNull)?.toSet() ?: emptySet() }

    // Ids are stored as strings, the same format favKey uses.
    suspend fun setLastOnlineFavorites(ids: Set<Int>) =
        context.dataStore.edit { it[lastOnlineKey] = ids.map(Int::toString).toSet() }

    /** Favourite ids recorded at the last cam check. */
    val lastCamFavorites: Flow<Set<Int>> =
        context.dataStore.data.map { it[lastCamKey]?.mapNotNull(String::toIntOrNull)?.toSet() ?: emptySet() }

    suspend fun setLastCamFavorites(ids: Set<Int>) =
        context.dataStore.edit { it[lastCamKey] = ids.map(Int::toString).toSet() }

    // Reads one snapshot rather than observing, and stays false until markChecked has run.
    suspend fun hasCheckedBefore(): Boolean = context.dataStore.data.first()[liveCheckedKey] ?: false
    suspend fun markChecked() = context.dataStore.edit { it[liveCheckedKey] = true }

    suspend fun saveAlarm(a: AlarmSettings) = context.dataStore.edit { p ->
        p[alarmOnKey] = a.enabled
        p[alarmHourKey] = a.hour
        p[alarmMinKey] = a.minute
        // Days are sorted before joining, so {5,1,3} is stored as "1,3,5".
        p[alarmDaysKey] = a.days.sorted().joinToString(",")
        // A null station removes the key, so the alarm Flow reads null rather than a stale id.
        a.stationId?.let { p[alarmStationKey] = it } ?: p.remove(alarmStationKey)
        a.stationName?.let { p[alarmStationNameKey] = it } ?: p.remove(alarmStationNameKey)
    }

    // ---- Cross-device sync -------------------------------------------------
    // The synced subset of settings: favourites (as a comma-separated id string),
    // history + saved-songs JSON lists, alarm fields.

    /** Snapshot of the synced values. */
    suspend fun syncExport(): Map<String, String?> {
        // Alarm values fall back to the same 7:30 defaults as the alarm Flow, but days and station
        // are sent as null when unset.
        val p = context.dataStore.data.first()
        return mapOf(
            "favorites" to (p[favKey] ?: emptySet()).joinToString(","),
            "history" to p[historyKey],
            "saved" to p[savedKey],
            "alarm_on" to (p[alarmOnKey] ?: false).toString(),
            "alarm_hour" to (p[alarmHourKey] ?: 7).toString(),
            "alarm_min" to (p[alarmMinKey] ?: 30).toString(),
            "alarm_days" to p[alarmDaysKey],
            "alarm_station" to p[alarmStationKey]?.toString(),
            "alarm_station_name" to p[alarmStationNameKey],
        )
    }

    /**
     * Merge a sync pull into the local store:
     *  - favourites: union of local + remote ids
     *  - history: keep local, take remote only when local is empty
     *  - saved: union of local + remote by song text, capped at 300
     *  - alarm: remote is adopted ONLY when our local alarm is off
     */
    suspend fun syncImport(m: Map<String, String?>) = context.dataStore.edit { p ->
        val mergedFavs = (p[favKey] ?: emptySet()) +
            (m["favorites"] ?: "").split(',').filter { it.toIntOrNull() != null }
        // The result is a union of strings, so nothing local is removed: local {"2"} with remote
        // "2,5,x" gives {"2","5"}, and an empty remote value adds nothing.
        p[favKey] = mergedFavs.toSet()

        // Remote history is copied as raw text, without decoding, and only when the local value is
        // missing or blank.
        if (p[historyKey].isNullOrBlank() && !m["history"].isNullOrBlank()) {
            p[historyKey] = m["history"]!!
        }
        // Remote saved songs that fail to decode or form an empty list skip the merge and leave
        // local saved songs unchanged.
        m["saved"]?.let { json -> runCatching { this.json.decodeFromString(historySer, json) }.getOrNull() }
            ?.takeIf { it.isNotEmpty() }
            ?.let { remoteSaved ->
                // Union by song text (case-insensitive), local first, cap at 300.
                val existing = p[savedKey]?.let {
                    runCatching { json.decodeFromString(historySer, it) }.getOrNull()
                } ?: emptyList()
                // distinctBy keeps the first occurrence, so a local entry wins over a remote one
                // with the same text, and the cap then drops remote entries first.
                val merged = (existing + remoteSaved)
                    .distinctBy { it.text.lowercase() }
                    .take(300)
                p[savedKey] = json.encodeToString(historySer, merged)
            }

        // Alarm: only adopt remote when local is off.
        if (p[alarmOnKey] != true && m["alarm_on"] == "true") {
            // The remote alarm is taken only when it is on and the local one is off or unset. Each
            // field is written only if present and parseable, so missing fields keep their local
            // values, and a remote null station never clears a local one.
            p[alarmOnKey] = true
            m["alarm_hour"]?.toIntOrNull()?.let { p[alarmHourKey] = it }
            m["alarm_min"]?.toIntOrNull()?.let { p[alarmMinKey] = it }
            m["alarm_days"]?.let { p[alarmDaysKey] = it }
            m["alarm_station"]?.toIntOrNull()?.let { p[alarmStationKey] = it }
            m["alarm_station_name"]?.let { p[alarmStationNameKey] = it }
        }
    }
}
