/*
 * Posts the trimmed name and text with the badge, then on success clears the input, fetches
 * messages newer than the last cursor, appends unseen ones and scrolls to the end; sending is set
 * back to false on both paths.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.StationChatItem
import nl.evsator.app.i18n.L

internal suspend fun sendStationChat(
    vm: MainViewModel,
    stationId: Int,
    badge: String,
    context: Context,
    list: LazyListState,
    msgs: SnapshotStateList<StationChatItem>,
    name: MutableState<String>,
    text: MutableState<String>,
    last: MutableState<Long>,
    error: MutableState<String?>,
    sending: MutableState<Boolean>,
) {
    val r = vm.api.stationChatPost(
        stationId,
        mapOf("name" to name.value.trim(), "text" to text.value.trim(), "badge" to badge)
    )
    if (!r.ok) {
        error.value = r.error ?: L.t("Versturen lukte niet.")
        sending.value = false
        return
    }
    text.value = ""
    Haptics.tick(context)
    // Items already in msgs are skipped by id, and maxOf keeps the cursor from moving back.
    vm.api.stationChat(stationId, last.value).also { fresh ->
        msgs += fresh.items.filter { i -> msgs.none { it.id == i.id } }
        last.value = maxOf(last.value, fresh.last)
    }
    // An empty list gives index -1, which is raised to 0.
    list.animateScrollToItem((msgs.size - 1).coerceAtLeast(0))
    sending.value = false
}
