package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Up/down-overzicht van de eigenaar over de laatste [days] dagen. */
@Serializable
data class OwnerThumbs(
    val ok: Boolean = false,
    val days: Int = 30,
    @SerialName("up_total") val upTotal: Int = 0,
    @SerialName("down_total") val downTotal: Int = 0,
    val loved: List<ThumbRow> = emptyList(),
    val disliked: List<ThumbRow> = emptyList()
)
