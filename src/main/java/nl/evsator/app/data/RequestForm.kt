/*
 * Serializable flags, optional texts and a played list; every field has a default, so absent keys
 * decode as false, null or empty.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestForm(
    val ok: Boolean = false,
    val open: Boolean = false,
    val reason: String? = null,
    val t: String? = null,
    val name: String? = null,
    val played: List<String> = emptyList(),
)
