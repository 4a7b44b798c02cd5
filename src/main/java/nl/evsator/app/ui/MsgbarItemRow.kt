/*
 * Draws one message-bar item as a full-width rounded surface. The surface is tinted when the
 * item's status is the string "pending". The item, that pending flag, the coroutine scope and
 * every shared state holder go on unchanged to MsgbarItemContent, which draws the row's contents.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.MsgbarItem
import nl.evsator.app.data.MsgbarOwner

/**
 * One lazy-list row per index. Every index must be within items, and all rows share the
 * same state holders.
 */
@Composable
fun MsgbarItemRow(
    items: List<MsgbarItem>,
    index: Int,
    coroutineScope: CoroutineScope,
    dataState: MutableState<MsgbarOwner?>,
    vm: MainViewModel,
    streamId: Int,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    armedState: MutableState<Int?>
) {
        val msgbarItem = items[index]
        // Pending items get a gold tint.
        val isPending = msgbarItem.status == "pending"
        // Pending rows use gold at 10% alpha (0.10f) in place of StColors.surface; shape and width
        // are the same for both.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (isPending) StColors.gold.copy(alpha = 0.10f) else StColors.surface
        ) {
            // The pending flag is passed on too, so the content sees the same status check made
            // here rather than repeating it.
            MsgbarItemContent(
                it = msgbarItem,
                pending = isPending,
                scope = coroutineScope,
                data = dataState,
                vm = vm,
                streamId = streamId,
                busy = busyState,
                error = errorState,
                armed = armedState
            )
        }
}
