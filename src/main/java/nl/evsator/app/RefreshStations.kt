package nl.evsator.app

import kotlin.random.Random
import kotlinx.coroutines.flow.update
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.StationWidget

/**
 * A silent refresh leaves the loading flag, the current error and the random seed untouched, and
 * never sends a failure message.
 */
internal suspend fun MainViewModel.refreshStations(silent: Boolean = false) {
    if (!silent) {
        _stations.update { it.copy(loading = true, error = null) }
        _filters.update { it.copy(mixSeed = Random.nextLong()) }
    }
    runCatching { api.stations() }
        .onSuccess { list ->
            // Catch newly cam-live *favourite* stations BEFORE we overwrite state (diff vs. previous list).
            // Skipped on the first load (when the previous list is still empty).
            val prevCamLive = _stations.value.all.filter { it.camLive }.map { it.id }.toSet()
            // If the previous list is empty, no live notice is sent, because every station would
            // otherwise look newly live.
            if (_stations.value.all.isNotEmpty()) {
                for (s in list.stations) {
                    if (s.camLive && s.id !in prevCamLive && favorites.value.contains(s.id)) {
                        _messages.trySend(L.t("📹 {0} is nu live met camera — open het station om mee te kijken", s.name))
                    }
                }
            }
            // Store the current set of cam-live *favorites*.
            store.setLastCamFavorites(
                list.stations
                    .filter { it.camLive && favorites.value.contains(it.id) }
                    .map { it.id }
                    .toSet()
            )

            _stations.value = StationsState(
                loading = false,
                all = list.stations,
                totalListeners = list.totalListeners,
                onlineCount = list.onlineCount,
                serverTime = list.serverTime,
                lastUpdated = System.currentTimeMillis(),
                gz = list.gz
            )
            // Merge the vote lock end times reported by the server.
            val endTimes = list.stations.mapNotNull { s -> s.nextVoteAt?.let { s.id to it } }
            // Server times replace existing entries with the same id; ids without nextVoteAt keep
            // their earlier lock.
            _voteLocks.update { it + endTimes }
            // Cache the fresh list (+ push to the home widget).
            saveCachedStations(list)
            // A widget failure is ignored so that the follow-up refreshes below still run.
            try { StationWidget.updateFromList(getApplication(), list.stations) } catch (_: Throwable) {}
            refreshGuide()
            refreshAppConfig()
            recordCurrentSong()
            // An alarm that was waiting for the station list → start it now.
            pendingAlarmStation?.let { pendingAlarmStation = null; startAlarm(it) }
            // A play request that was waiting for the station list → play it now.
            pendingPlayStation?.let { id -> pendingPlayStation = null; station(id)?.let { play(it) } }
            maybeAutoplay()
        }
        .onFailure { ex ->
            _stations.update {
                // The error text shows only when there is nothing to display; a failure with a
                // list already loaded keeps that list and clears the error.
                it.copy(loading = false, error = if (it.all.isEmpty())
                    L.t("Kan de stations niet laden. Controleer je internetverbinding.") else null)
            }
            if (!silent) _messages.trySend(L.t("Verversen mislukt: {0}", ex.message ?: L.t("Geen verbinding.")))
        }
}
