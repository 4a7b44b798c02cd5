/*
 * Decoded chart reply whose snake_case count keys map to camelCase fields.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys decode as false, null, zero or an empty list.
 */
@Serializable
data class ChartResponse(
    val ok: Boolean = false,
    val period: String? = null,
    @SerialName("station_count") val stationCount: Int = 0,
    @SerialName("total_plays") val totalPlays: Int = 0,
    val items: List<ChartItem> = emptyList(),
    val error: String? = null,
)
