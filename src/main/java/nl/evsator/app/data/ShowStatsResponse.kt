/*
 * Wraps ShowStat entries with an ok flag; absent keys decode as false or empty.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShowStatsResponse(
    val ok: Boolean = false,
    val shows: List<ShowStat> = emptyList()
)
