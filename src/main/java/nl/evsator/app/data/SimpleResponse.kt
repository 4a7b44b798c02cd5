/*
 * Serializable success flag with optional error text; fields missing from the input decode as
 * false and null.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SimpleResponse(
    val ok: Boolean = false,
    val error: String? = null
)
