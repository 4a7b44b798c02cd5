package nl.evsator.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.CamChatItem
import nl.evsator.app.data.CamChatResponse

/** De cam-chat van één station zoals de kijker hem ziet: de berichtjes in beeld, de poll-cursor en of de chat open is. */
class CamChat {
    val msgs = mutableStateListOf<CamChatItem>()
    var live by mutableStateOf(false)
    var last = 0L

    /** Verwerkt een poll: nieuwe berichtjes erbij, weggehaalde eruit, cursor vooruit. */
    fun merge(r: CamChatResponse) {
        if (!r.ok) return
        live = r.live
        msgs.removeAll { it.id in r.gone }
        r.items.forEach { add(it) }
        last = maxOf(last, r.last)
    }

    /** Eén berichtje erbij (niet dubbel); alleen de laatste CHAT_IN_BEELD blijven in beeld. */
    fun add(m: CamChatItem) {
        if (msgs.any { it.id == m.id }) return
        msgs.add(m)
        while (msgs.size > CHAT_IN_BEELD) msgs.removeAt(0)
    }
}

/** Moderator: het berichtje weghalen. */
internal suspend fun addChatFriend(vm: MainViewModel, stationId: Int, m: CamChatItem, chat: CamChat, onNote: (String) -> Unit) {
    val note = mutableStateOf<String?>(null)
    deleteCamChatFlagged(vm, stationId, m, chat, note, false)
    note.value?.let(onNote)
}

/** Moderator: het berichtje weghalen en de afzender blokkeren. */
internal suspend fun sendChatPm(vm: MainViewModel, stationId: Int, m: CamChatItem, chat: CamChat, onNote: (String) -> Unit) {
    val note = mutableStateOf<String?>(null)
    deleteCamChatFlagged(vm, stationId, m, chat, note, true)
    note.value?.let(onNote)
}

/** Kijker: een berichtje in de cam-chat zetten; een fout gaat naar [onFlash], daarna altijd [onDone] met of het lukte. */
internal suspend fun sendChatMessage(vm: MainViewModel, stationId: Int, chat: CamChat, name: String, text: String,
    onFlash: (String) -> Unit, onDone: (Boolean) -> Unit) {
    val note = mutableStateOf<String?>(null)
    sendCamChat(vm, stationId, chat, mutableStateOf(name), mutableStateOf(text), note, mutableStateOf(true))
    note.value?.let(onFlash)
    onDone(note.value == null)
}
