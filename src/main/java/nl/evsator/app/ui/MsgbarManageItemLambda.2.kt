package nl.evsator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.MsgbarItem

/**
 * Builds one lazy-list row per index. Every index must be within items, and all rows share the
 * same state holders.
 */
class MsgbarManageItemLambda(
    private val items: List<MsgbarItem>,
    private val coroutineScope: CoroutineScope,
    private val dataState: MutableState<List<MsgbarItem>?>,
    private val vm: MainViewModel,
    private val streamId: Int,
    private val busyState: MutableState<Boolean>,
    private val errorState: MutableState<String?>,
    private val armedState: MutableState<Int?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val msgbarItem = this.items[index]
        // Pending items get a gold tint.
        val isPending = msgbarItem.status == "pending"
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            color = if (isPending) StColors.gold.copy(alpha = 0.10f) else StColors.surface
        ) {
            // All cards receive the same MutableState objects, so a change one card makes to data,
            // busy, error or armed is seen by every row.
            MsgbarManageItemCard(
                item = msgbarItem,
                isPending = isPending,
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
}
