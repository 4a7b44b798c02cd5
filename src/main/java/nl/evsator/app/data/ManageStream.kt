package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Een beheerde stream. */
@Serializable
data class ManageStream(
    val id: Int,
    val name: String,
    @SerialName("requests_mode") val requestsMode: String = "off",
    @SerialName("guestbook_mode") val guestbookMode: String = "open",
)
