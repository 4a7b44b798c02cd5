/*
 * Describes one scheduled show decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * camelCase properties.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and title are required; other missing keys decode to their defaults of null, empty
 * string or zero.
 */
@Serializable
data class ScheduleShow(
    val id: Int,
    val title: String,
    val host: String? = null,
    val description: String? = null,
    val weekday: Int = 0,
    val start: String = "",
    val end: String = "",
    @SerialName("start_ts") val startTs: Long = 0,
    @SerialName("end_ts") val endTs: Long = 0,
    @SerialName("station_id") val stationId: Int = 0,
    @SerialName("station_name") val stationName: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
)
