/*
 * Holds one stream's record as decoded from JSON by kotlinx.serialization, with each @SerialName
 * mapping a snake_case key onto its camelCase property.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name must be present; any other missing key takes its default, so an object without
 * "requests_mode" decodes to "off" and missing vote or listen counts to 0, while listeners,
 * bitrate, format and uptime7d stay null.
 */
@Serializable
data class OwnerStream(
    val id: Int,
    val name: String,
    val slug: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("is_public") val isPublic: Boolean = true,
    @SerialName("requests_mode") val requestsMode: String = "off",
    @SerialName("is_online") val isOnline: Boolean = false,
    val listeners: Int? = null,
    val bitrate: Int? = null,
    val format: String? = null,
    @SerialName("now_playing") val nowPlaying: String? = null,
    @SerialName("votes_total") val votesTotal: Int = 0,
    @SerialName("votes_24h") val votes24h: Int = 0,
    @SerialName("votes_period") val votesPeriod: Int = 0,
    @SerialName("listens_24h") val listens24h: Int = 0,
    @SerialName("hits_in_24h") val hitsIn24h: Int = 0,
    @SerialName("requests_open") val requestsOpen: Int = 0,
    @SerialName("cam_mode") val camMode: String? = null,
    val encoder: Boolean = false,
    @SerialName("uptime_7d") val uptime7d: Double? = null,
)
