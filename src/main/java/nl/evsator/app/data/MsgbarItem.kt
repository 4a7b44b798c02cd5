/*
 * Holds one message bar entry that kotlinx.serialization converts to and from a serialized form.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields missing from the input take these defaults, and the key "when" maps to whenText.
 */
@Serializable
data class MsgbarItem(
    val id: Int = 0,
    val name: String = "",
    val message: String = "",
    @SerialName("when") val whenText: String = "",
    val status: String = "visible",
)
