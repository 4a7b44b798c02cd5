/*
 * A kotlinx.serialization data class whose fields all have defaults, so JSON missing any key still
 * decodes; "as" and "host_name" map to role and hostName.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Each ice entry stays a raw JsonObject, so its inner fields are not checked when decoding.
 */
@Serializable
data class CamCfg(
    val ok: Boolean = false,
    val error: String? = null,
    @SerialName("as") val role: String = "owner",
    @SerialName("host_name") val hostName: String? = null,
    val csrf: String = "",
    val api: String? = null,
    val ice: List<JsonObject> = emptyList(),
    val max: Int = 6,
    @SerialName("relay_depth") val relayDepth: Int = 6,
    val djs: List<CamDj> = emptyList(),
    val streams: List<CamStream> = emptyList(),
)
