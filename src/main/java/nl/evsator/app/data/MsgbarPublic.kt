package nl.evsator.app.data

import kotlinx.serialization.Serializable

/**
 * Publieke snapshot van de messagebar.
 *
 *   mode : standaard "off"
 *   items: teksten van de messagebar
 *   error: foutmelding, of null
 */
@Serializable
internal data class MsgbarPublic(
    val ok: Boolean = false,
    val mode: String = "off",
    val app: Boolean = false,
    val t: String = "",
    val cap: String = "",
    val items: List<MsgbarItem> = emptyList(),
    val error: String? = null,
)
