/*
 * Packages the approve action for one message as a no-argument function object that a click
 * handler can hold and call later.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.MsgbarItem
import nl.evsator.app.data.MsgbarOwner

/** Goedkeuren-actie voor een bericht in de berichtenbalk. */
internal class MsgbarApproveAction(
    private val item: MsgbarItem,
    private val scope: CoroutineScope,
    private val busyState: MutableState<Boolean>,
    private val vm: MainViewModel,
    private val streamId: Int,
    private val dataState: MutableState<MsgbarOwner?>,
    private val errorState: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
                            // Hands act the shared busy, data and error states with the pairs
                            // do=approve and msg_id, which is the item's numeric id turned into
                            // text.
                            act(
                                scope, busyState, vm, streamId, dataState, errorState,
                                "do" to "approve", "msg_id" to item.id.toString(),
                            )
    }
}
