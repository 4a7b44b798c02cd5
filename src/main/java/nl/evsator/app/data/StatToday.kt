/*
 * Serializable record of optional statistics; each field defaults to null, so keys missing from
 * the input still decode, and two snake_case keys map to camelCase properties.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StatToday(
    val peak: Int? = null,
    @SerialName("peak_at") val peakAt: Long? = null,
    val avg: Double? = null,
    @SerialName("online_pct") val onlinePct: Int? = null,
)
