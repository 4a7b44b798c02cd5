/*
 * Models a contest reply decoded by kotlinx.serialization; because every field has a default,
 * absent JSON keys decode without error.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * An absent weekly flag decodes as true, but an absent ok decodes as false.
 */
@Serializable
data class ContestResponse(
    val ok: Boolean = false,
    val title: String? = null,
    val period: String? = null,
    val weekly: Boolean = true,
    @SerialName("days_left") val daysLeft: Int = 0,
    val standings: List<ContestEntry> = emptyList(),
    val winner: ContestWinner? = null,
)
