/*
 * A composable menu button that blocks the sender of one chat message. Clicking it clears menuFor
 * to close the menu, then posts hide and block fields for the message id to the station chat
 * endpoint. Only on an ok result does it remove the message from msgs.
 */
package nl.evsator.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.StationChatItem
import nl.evsator.app.i18n.L

internal class StationChatMenuButton(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val stationId: Int,
    private val item: StationChatItem,
    private val menuFor: MutableState<StationChatItem?>,
    private val msgs: SnapshotStateList<StationChatItem>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Hides the message, blocks its sender and drops it from the local list on success
        val onClick: () -> Unit = remember(scope, vm, stationId, item) {
            {
                // Cleared before the request starts, so the menu closes at once even if the call
                // is slow or fails.
                menuFor.value = null
                scope.launch {
                    val r = vm.api.stationChatPost(
                        stationId,
                        mapOf("hide" to "${item.id}", "block" to "1"),
                    )
                    // On failure the list is left unchanged. Matching by id removes every entry
                    // that carries that id.
                    if (r.ok) msgs.removeAll { it.id == item.id }
                }
            }
        }
        TextButton(onClick, content = { Text(L.t("block")) })
    }
}
