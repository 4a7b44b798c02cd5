/*
 * Immutable snapshot of stations, load status, error, counts, timestamps and optional GzInfo;
 * defaults mean loading with nothing received yet.
 */
package nl.evsator.app

import nl.evsator.app.data.GzInfo
import nl.evsator.app.data.Station

data class StationsState(
    val loading: Boolean = true,
    val error: String? = null,
    val all: List<Station> = emptyList(),
    val totalListeners: Int = 0,
    val onlineCount: Int = 0,
    val serverTime: Long = 0,
    val lastUpdated: Long = 0,
    val gz: GzInfo? = null,
)
