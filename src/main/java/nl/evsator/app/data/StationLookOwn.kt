package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Eigen uiterlijk van een station: accentkleur, mededeling, sociale kanalen
 * en enkele stationsinstellingen.
 */
@Serializable
data class StationLookOwn(
    val accent: String? = null,
    val socials: Map<String, String> = emptyMap(),
    val notice: String = "",
    @SerialName("notice_link") val noticeLink: String = "",
    @SerialName("notice_style") val noticeStyle: String = "info",
    @SerialName("offline_push") val offlinePush: Boolean = false,
    @SerialName("low_url") val lowUrl: String = "",
    @SerialName("chat_on") val chatOn: Boolean = false,
)
