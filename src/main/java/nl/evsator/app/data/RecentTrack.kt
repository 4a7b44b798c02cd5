/*
 * Holds one recently played track decoded with kotlinx.serialization; every field has a default,
 * so missing JSON keys become null or false.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON keys art_url and is_current are mapped onto the properties artUrl and isCurrent.
 */
@Serializable
data class RecentTrack(
    val artist: String? = null,
    val title: String? = null,
    val text: String? = null,
    @SerialName("art_url") val artUrl: String? = null,
    @SerialName("is_current") val isCurrent: Boolean = false,
    val time: String? = null,
    val yt: String? = null,
    val sp: String? = null,
)
