package nl.evsator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.StationChatItem

/** Hides a chat message on the server; on success removes it from the list. */
suspend fun hideStationChatMessage(
    vm: MainViewModel,
    stationId: Int,
    m: StationChatItem,
    msgs: SnapshotStateList<StationChatItem>,
) {
    // "block" is sent as "0", so the message is hidden without blocking its author. The local list
    // changes only when the server reports success.
    val res = vm.api.stationChatPost(stationId, mapOf("hide" to m.id.toString(), "block" to "0"))
    if (res.ok) msgs.removeAll { it.id == m.id }
}
