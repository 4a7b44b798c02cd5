/*
 * Deletes one chat message on the server, passing the flag along, and on success removes every
 * local entry with that id.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.CamChatItem
import nl.evsator.app.i18n.L

/** Chat-bericht verwijderen; haalt het uit de lokale lijst bij succes. */
internal suspend fun deleteCamChatFlagged(vm: MainViewModel, stationId: Int,
    m: CamChatItem, chat: CamChat, note: MutableState<String?>, flag: Boolean) {
    val (ok, err) = vm.api.camChatDelete(stationId, m.id, flag)
    // On failure, a null error falls back to a translated default text.
    if (ok) chat.msgs.removeAll { it.id == m.id }
    else note.value = err ?: L.t("Niet gelukt.")
}
