/*
 * Serializable key and label pair; both default to empty, so either may be absent when decoding.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RegCategory(
    val key: String = "",
    val label: String = "",
)
