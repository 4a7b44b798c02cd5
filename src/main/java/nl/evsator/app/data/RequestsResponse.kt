/*
 * Serializable result with a success flag, optional error and mode, counts and song requests;
 * defaults let absent keys decode.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestsResponse(
    val ok: Boolean = false,
    val error: String? = null,
    val mode: String? = null,
    val counts: RequestCounts = RequestCounts(),
    val requests: List<SongRequest> = emptyList(),
)
