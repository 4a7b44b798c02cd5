/*
 * Toggles this stream's id in the shared openCards set, removing it if present and adding it
 * otherwise.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.data.OwnerStream

class ToggleOpenCardAction(private val stream: OwnerStream, private val openCards: MutableState<Set<Int>>) {
    /**
     * Assigns a new set each time rather than changing the old one, so readers of the state see
     * the change.
     */
    operator fun invoke() { openCards.value = if (openCards.value.contains(stream.id)) openCards.value - stream.id else openCards.value + stream.id }
}
