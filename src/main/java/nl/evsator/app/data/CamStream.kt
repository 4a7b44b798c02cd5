/*
 * Describes one camera stream decoded by kotlinx.serialization, mapping snake_case JSON keys to
 * properties; only id and name must be present in the input.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CamStream(
    val id: Int,
    val name: String,
    @SerialName("logo_url")  val logoUrl: String? = null,
    @SerialName("cam_on")    val camOn: Boolean = false,
    @SerialName("page_url")  val pageUrl: String? = null,
    @SerialName("live_host") val liveHost: String? = null
)
