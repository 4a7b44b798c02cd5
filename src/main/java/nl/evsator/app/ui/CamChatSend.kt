/*
 * Sends the trimmed name and text; on success it clears the input and the note and appends the
 * message, otherwise it shows the error.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.CamChatItem
import nl.evsator.app.i18n.L

/** Chat-bericht versturen; leegt het invoerveld bij succes. */
internal suspend fun sendCamChat(vm: MainViewModel, stationId: Int, chat: CamChat,
    name: MutableState<String>, text: MutableState<String>,
    note: MutableState<String?>, busy: MutableState<Boolean>) {
    val r = vm.api.camChatSend(stationId, name.value.trim(), text.value.trim())
    if (r.ok) { text.value = ""; note.value = null
        // The new item is built from the id, name and text the server returned, not from the typed
        // values.
        chat.add(CamChatItem(r.id, r.name, r.text, false))
    } else note.value = r.error ?: L.t("Versturen lukte niet.")
    busy.value = false
}
