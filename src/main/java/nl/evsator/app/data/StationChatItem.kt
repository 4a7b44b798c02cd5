/*
 * Serializable record whose fields all have defaults, so input lacking any key still decodes; only
 * the badge is nullable.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StationChatItem(
    val id: Long = 0,
    val name: String = "",
    val text: String = "",
    val badge: String? = null,
    val host: Boolean = false,
    val t: Long = 0,
    val prom: Boolean = false,
    val own: Boolean = false,
)
