/*
 * Describes one stream as decoded from JSON, mapping snake_case keys to fields and giving defaults
 * when optional keys are absent.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DjStream(
    val id: Int,
    val name: String,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("requests_mode") val requestsMode: String = "off",
    @SerialName("requests_open") val requestsOpen: Int = 0,
    @SerialName("cam_mode") val camMode: String? = null
)
