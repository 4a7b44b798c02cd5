/*
 * Models a decoded owner reply with a success flag, optional error text, user details, owner
 * streams and a dashboard link.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the input take the defaults: false, null or an empty list. The dashboard link
 * is read from "dashboard_url".
 */
@Serializable
data class OwnerResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val user: UserInfo? = null,
    val streams: List<OwnerStream> = emptyList(),
    @SerialName("dashboard_url") val dashboardUrl: String? = null,
)
