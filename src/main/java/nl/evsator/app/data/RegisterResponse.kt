/*
 * Decodes a registration reply; every field has a default, so absent keys decode as false, null,
 * zero or an empty list.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RegisterResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val user: UserInfo? = null,
    @SerialName("stream_id") val streamId: Int = 0,
    @SerialName("stream_error") val streamError: Boolean = false,
    val suggestions: List<String> = emptyList(),
)
