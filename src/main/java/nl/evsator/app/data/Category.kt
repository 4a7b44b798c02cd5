/*
 * Serializable key and label pair; decoding fails if either is absent.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Category(
    val key: String,
    val label: String,
)
