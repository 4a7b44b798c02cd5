/*
 * Holds a decoded station-management response built with kotlinx.serialization, where @SerialName
 * maps snake_case JSON keys onto the Kotlin properties.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a response missing a key still decodes: lists become empty, ok
 * becomes false, maxDjs becomes 40, and the nested objects become null.
 */
@Serializable
data class ManageData(
    val ok: Boolean = false,
    val error: String? = null,
    val stream: ManageStream? = null,
    @SerialName("request_modes") val requestModes: List<ModeOption> = emptyList(),
    @SerialName("guestbook_modes") val guestbookModes: List<ModeOption> = emptyList(),
    val schedule: List<ManageShow> = emptyList(),
    val djs: List<ManageDj> = emptyList(),
    val guestbook: List<ManageGbMessage> = emptyList(),
    @SerialName("max_djs") val maxDjs: Int = 40,
    val followers: Int = 0,
    @SerialName("broadcast_left") val broadcastLeft: Int = 0,
    @SerialName("sent_to") val sentTo: Int? = null,
    @SerialName("bg_v") val bgV: Long = 0,
    val edit: ManageEdit? = null,
    val look: StationLookOwn? = null,
)
