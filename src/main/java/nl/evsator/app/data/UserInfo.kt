/*
 * User record decoded from JSON; a missing email or is_admin defaults to null or false.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val id: Int,
    val username: String,
    val email: String? = null,
    @SerialName("is_admin") val isAdmin: Boolean = false,
)
