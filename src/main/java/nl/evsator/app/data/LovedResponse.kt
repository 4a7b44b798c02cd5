/*
 * Decoded response where missing fields default to false, 7 days and no items.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LovedResponse(
    val ok: Boolean = false,
    val days: Int = 7,
    val items: List<LovedSong> = emptyList(),
)
