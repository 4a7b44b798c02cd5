/*
 * Serializable record of one song heard on a station, with optional parsed artist, title and
 * artwork.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HeardSong(
    val text: String,
    val artist: String? = null,
    val title: String? = null,
    val station: String,
    val stationId: Int,
    val artUrl: String? = null,
    val at: Long,
)
