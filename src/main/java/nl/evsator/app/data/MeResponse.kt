/*
 * Serializable reply with an ok flag, plus user and dj details that stay null when absent.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val ok: Boolean = false,
    val user: UserInfo? = null,
    val dj: DjInfo? = null,
)
