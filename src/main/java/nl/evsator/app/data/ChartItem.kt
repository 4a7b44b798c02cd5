/*
 * One ranked chart entry for kotlinx.serialization; only rank must be present when decoding.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields get defaults: null for the texts and prev, zero counts, move "same".
 */
@Serializable
data class ChartItem(
    val rank: Int,
    val title: String? = null,
    val artist: String? = null,
    val text: String? = null,
    @SerialName("art_url") val artUrl: String? = null,
    val plays: Int = 0,
    val stations: Int = 0,
    val move: String = "same",
    val delta: Int = 0,
    val prev: Int? = null,
)
