/*
 * Models a station chat reply that kotlinx.serialization decodes from JSON.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to false, zero, null or an empty list.
 */
@Serializable
data class StationChatResponse(
    val ok: Boolean = false,
    val on: Boolean = false,
    val error: String? = null,
    @SerialName("can_moderate") val canModerate: Boolean = false,
    val last: Long = 0,
    val items: List<StationChatItem> = emptyList(),
    val gone: List<Long> = emptyList(),
)
