/*
 * Serializable DJ record whose three snake_case keys map onto camelCase properties through
 * SerialName.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails if id or name is missing; absent show_title and cam_login become null, and an
 * absent cam_enabled becomes false.
 */
@Serializable data class ManageDj(
    val id: Int, val name: String,
    @SerialName("show_title")  val showTitle:  String? = null,
    @SerialName("cam_enabled") val camEnabled: Boolean = false,
    @SerialName("cam_login")   val camLogin:   String? = null,
)
