package nl.evsator.app.data

import kotlinx.serialization.Serializable

/** Reply to a public message-bar post; queued = true means it shows after moderation. */
@Serializable
data class MsgbarPostResult(
    val ok: Boolean = false,
    val error: String? = null,
    val queued: Boolean? = null,
)
