package nl.evsator.app.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import nl.evsator.app.cam.CamEngine

/** FlowCollector that appends a chat message for the chat overlay,
 *  keeping only the latest five. */
internal class ChatOverlayCollector(
  private val shown: SnapshotStateList<CamEngine.ChatMsg>,
) : kotlinx.coroutines.flow.FlowCollector<CamEngine.ChatMsg> {
  override suspend fun emit(value: CamEngine.ChatMsg) {
    shown.add(value)
    // A loop rather than one removal, so an overfull list is also trimmed, oldest first.
    while (shown.size > 5) shown.removeAt(0)
  }
}
