/*
 * Serializable record for one date; missing max and avg decode to null, and missing counts decode
 * to zero.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StatDay(val date: String, val max: Int? = null, val avg: Double? = null, val listens: Int = 0,
                   val votes: Int = 0, val requests: Int = 0)
