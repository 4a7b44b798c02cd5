/*
 * Holds a serializable DJ record; JSON key stream_id fills streamId and decodes as zero when
 * absent, while id and name have no default and so must be present.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CamDj(val id: Int, val name: String, @SerialName("stream_id") val streamId: Int = 0)
