package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Msgbar state for the owner.
 *
 * - mode: defaults to "on" when missing.
 * - appOn: read from "app_on".
 * - pushOn: read from "push_on". Missing → true.
 * - pending: number of pending items.
 * - items: the msgbar items. */
@Serializable
data class MsgbarOwner(
    val ok: Boolean = false,
    val error: String? = null,
    val login: Boolean = false,
    val mode: String = "on",
    @SerialName("app_on") val appOn: Boolean = false,
    @SerialName("push_on") val pushOn: Boolean = true,
    val pending: Int = 0,
    val items: List<MsgbarItem> = emptyList()
)
