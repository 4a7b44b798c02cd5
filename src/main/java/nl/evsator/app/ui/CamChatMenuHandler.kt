package nl.evsator.app.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import nl.evsator.app.data.CamChatItem

/** Houdt een chat-bericht vast om het menu ervoor te openen. */
internal fun camChatMenuHandler(m: CamChatItem, menuFor: MutableState<CamChatItem?>) =
    PointerInputEventHandler {
        // Only a long press opens the menu for m; plain taps do nothing.
        detectTapGestures(onLongPress = { menuFor.value = m })
    }
