/*
 * Models one song request that kotlinx.serialization reads from or writes to JSON.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys absent from the JSON decode to the defaults below, for example status "new" and auto false.
 */
@Serializable
data class SongRequest(
    val id: Long,
    val song: String,
    val name: String,
    val message: String? = null,
    val status: String = "new",
    val auto: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("handled_at") val handledAt: String? = null,
)
