/*
 * DJ record for kotlinx.serialization, where the JSON key stream_id fills streamId and defaults to
 * 0 when absent.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DjInfo(val id: Int, val name: String, @SerialName("stream_id") val streamId: Int = 0)
