/*
 * Decoded contest entry: id and name must be present, and logo_url maps to logoUrl.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing votes key decodes as zero.
 */
@Serializable
data class ContestEntry(
    val id: Int,
    val name: String,
    val slug: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    val votes: Int = 0,
)
