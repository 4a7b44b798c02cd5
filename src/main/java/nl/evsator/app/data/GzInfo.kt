/*
 * Serializable holder for listener count, online count and time text; absent fields decode to zero
 * or empty.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class GzInfo(
    val listeners: Int = 0,
    val online: Int = 0,
    val time: String = ""
)
