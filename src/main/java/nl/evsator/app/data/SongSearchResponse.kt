/*
 * Decodes a song search reply, where any missing key falls back to its default, such as ok false.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SongSearchResponse(
    val ok: Boolean = false,
    val now: Long = 0,
    val items: List<SongHit> = emptyList(),
)
