/*
 * Renders one row of a lazy DJ stream list. invoke looks up the stream at the given index and
 * wraps DjStreamCardContent in a full-width Surface with 12dp rounded corners. It makes the card
 * clickable with a handler built from onOpenRequests and that stream.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.DjStream

/** Single DJ panel row: a clickable card for the index'th of [items]. */
class DjStreamItem(
    private val items: List<DjStream>,
    private val onOpenRequests: (Int, String) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val st = items[index]
        val color = cardColor()
        val shape = RoundedCornerShape(12.dp)
        val modifier = Modifier.fillMaxWidth()
        // The card only opens requests when the stream accepts them.
        val enabled = st.requestsMode != "off"
        // Keyed on the callback and the stream, so the same handler object is kept across
        // recompositions until either of them changes.
        val onClick = remember(onOpenRequests, st) { DjRequestsClick(onOpenRequests, st) }
        Surface(
            modifier = modifier.clickable(enabled = enabled, onClick = onClick),
            shape = shape,
            color = color,
        ) {
            DjStreamCardContent(st)
        }
    }
}
