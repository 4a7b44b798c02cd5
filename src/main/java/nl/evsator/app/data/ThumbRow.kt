/*
 * Holds one song's up and down vote counts; missing keys decode to an empty string or zero.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ThumbRow(
    val song: String = "",
    val up: Int = 0,
    val down: Int = 0,
)
