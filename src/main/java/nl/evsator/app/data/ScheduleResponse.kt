/*
 * Serializable result with a timestamp and two show lists; every field has a default, so absent
 * keys still decode.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleResponse(
    val ok: Boolean = false,
    val now: Long = 0,
    val shows: List<ScheduleShow> = emptyList(),
    val items: List<ScheduleShow> = emptyList(),
)
