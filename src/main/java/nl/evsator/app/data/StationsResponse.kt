/*
 * Models the decoded stations reply. Every field has a default, so with the client's lenient Json,
 * a missing key decodes to false, zero, null or an empty list.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StationsResponse(
    val ok: Boolean = false,
    @SerialName("total_listeners") val totalListeners: Int = 0,
    @SerialName("online_count")    val onlineCount: Int = 0,
    @SerialName("total_count")     val totalCount: Int = 0,
    @SerialName("server_time")     val serverTime: Long = 0,
    val gz: GzInfo? = null,
    val stations: List<Station> = emptyList(),
)
