/*
 * Holds one serializable record that pairs a station's id, name and optional logo with a song and
 * a timestamp.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode to that default instead of
 * failing.
 */
@Serializable
data class SongHit(
    @SerialName("station_id") val stationId: Int = 0,
    @SerialName("station_name") val stationName: String = "",
    @SerialName("logo_url") val logoUrl: String? = null,
    val song: String = "",
    @SerialName("last_ts") val lastTs: Long = 0,
)
