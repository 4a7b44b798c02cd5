package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Look + context supplied by the server. */
@Serializable
data class StationLookPublic(
    val ok: Boolean = false,
    @SerialName("low_url") val lowUrl: String? = null,
    @SerialName("chat_on") val chatOn: Boolean = false,
    val accent: String? = null,
    val socials: List<SocialLink> = emptyList(),
    val notice: String = "",
    @SerialName("notice_link") val noticeLink: String = "",
    @SerialName("notice_style") val noticeStyle: String = "info",
)
