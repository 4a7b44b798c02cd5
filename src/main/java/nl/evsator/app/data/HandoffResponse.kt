/*
 * Serializable handoff result: ok flag defaulting false, plus optional url or error text.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class HandoffResponse(
    val ok: Boolean = false,
    val url: String? = null,
    val error: String? = null
)
