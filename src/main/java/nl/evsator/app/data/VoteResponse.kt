/*
 * Describes the reply to a vote request; every field has a default, so a reply missing any key
 * still decodes.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName matches payload keys such as already_voted and votes_24h to camelCase properties.
 */
@Serializable
data class VoteResponse(
    val ok: Boolean = false,
    @SerialName("already_voted") val alreadyVoted: Boolean = false,
    @SerialName("total_votes") val totalVotes: Int = 0,
    @SerialName("votes_24h") val votes24h: Int = 0,
    @SerialName("votes_month") val votesMonth: Int = 0,
    @SerialName("next_vote_at") val nextVoteAt: Long? = null,
    val message: String? = null,
    val error: String? = null
)
