package nl.evsator.app.data

import kotlinx.serialization.Serializable

/** Chatregel met JSON-velden: { id, name, text, host }. */
@Serializable
data class CamChatItem(
    val id: Long = 0L,
    val name: String = "",
    val text: String = "",
    val host: Boolean = false,
)
