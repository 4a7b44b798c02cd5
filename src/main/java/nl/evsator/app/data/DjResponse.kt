/*
 * Models a serializable reply with a success flag, an optional error and DJ details; any absent
 * field takes its default.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The key studio_url maps to studioUrl; a missing ok decodes as false.
 */
@Serializable
data class DjResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val dj: DjInfo? = null,
    val streams: List<DjStream> = emptyList(),
    @SerialName("studio_url") val studioUrl: String? = null
)
