/*
 * Serializable holder for a stats result: success flag, optional error and name, and hourly and
 * daily series.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are missing; hours may contain null
 * entries.
 */
@Serializable
data class OwnerStats(
    val ok: Boolean = false,
    val error: String? = null,
    val name: String? = null,
    val today: StatToday = StatToday(),
    val hours: List<StatPoint?> = emptyList(),
    val days: List<StatDay> = emptyList(),
    val cam: StatCam? = null
)
