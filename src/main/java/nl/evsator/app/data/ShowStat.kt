/*
 * Serializable record of one show's stats; defaults fill any field missing from the input.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ShowStat(
    val title: String = "",
    val host: String? = null,
    val weekday: Int = 0,
    val start: String = "",
    val end: String = "",
    val avg: Double = 0.0,
    val peak: Int = 0
)
