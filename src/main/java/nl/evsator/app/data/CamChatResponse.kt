/*
 * Decodes a chat reply through kotlinx serialization, and every field has a default, so any JSON
 * key left out decodes as false, zero, empty or null.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CamChatResponse(
    val ok: Boolean = false,
    val live: Boolean = false,
    val error: String? = null,
    val items: List<CamChatItem> = emptyList(),
    val gone: List<Long> = emptyList(),
    val last: Long = 0L,
    val id: Long = 0L,
    val name: String = "",
    val text: String = "",
)
