/*
 * Contest winner record for kotlinx.serialization, where the JSON key logo_url fills logoUrl.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent optional keys decode to null, or to 0 for votes.
 */
@Serializable
data class ContestWinner(
    val id: Int,
    val name: String,
    val slug: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    val votes: Int = 0,
    val period: String? = null
)
