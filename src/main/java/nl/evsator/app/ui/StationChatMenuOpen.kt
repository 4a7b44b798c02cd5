package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.data.StationChatItem

/** Opens the menu for an item, only when the user may moderate. */
private class StationChatMenuOpen(
    private val item: StationChatItem,
    private val canMod: MutableState<Boolean>,
    private val menuFor: MutableState<StationChatItem?>,
) : () -> Unit {
    /**
     * Without moderation rights the tap is ignored and any open menu stays as it was.
     */
    override operator fun invoke() {
        if (canMod.value) menuFor.value = item
    }
}
