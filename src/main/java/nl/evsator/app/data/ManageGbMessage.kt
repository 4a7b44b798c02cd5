/*
 * Serializable record of one message, with its status, report count and an optional creation time
 * and reply.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing status becomes "visible" and missing reports becomes 0.
 */
@Serializable
data class ManageGbMessage(
    val id: Int,
    val name: String,
    val message: String,
    val status: String = "visible",
    val reports: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
    val reply: String? = null,
)
