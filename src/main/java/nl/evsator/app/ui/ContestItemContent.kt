/*
 * Renders one row of a ranked contest list inside a lazy list: rank, station logo, name, vote
 * count and a vote button. The class holds the entries, an open callback, the current time in
 * seconds, the view model and a state map of vote-lock times keyed by entry id. Invoking it with
 * an index reads that entry from items. Tapping the row passes the entry to onOpen. The button
 * calls vm.vote with the entry's id and name, and it is disabled while that id's lock time is
 * later than nowSec.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ContestEntry
import nl.evsator.app.i18n.L

private class ContestItemContent(
    private val items: List<ContestEntry>,
    private val onOpen: (ContestEntry) -> Unit,
    private val nowSec: Long,
    private val vm: MainViewModel,
    private val voteLocks: State<Map<Int, Long>>,
) {
    @Composable
    operator fun LazyItemScope.invoke(i: Int) {
        val e = items[i]
        // Keyed on onOpen and the entry, so the same click lambda is reused across recompositions
        // and rebuilt only when one of them changes.
        val openEntryText = remember(onOpen, e) { { onOpen(e) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = openEntryText)
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Rank is one-based, so index 0 shows "1". Indexes 0 to 2 are gold and the rest muted.
            // The fixed right-aligned width keeps the names lined up.
            Text(
                "${i + 1}",
                modifier = Modifier.width(28.dp),
                color = if (i < 3) StColors.gold else StColors.muted,
                fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.End
            )
            Spacer(Modifier.width(10.dp))
            StationLogo(e.logoUrl, e.name, 44.dp)
            Spacer(Modifier.width(12.dp))
            // The weight lets the name fill whatever width is left between the logo and the vote
            // controls.
            Text(
                e.name,
                modifier = Modifier
                    .weight(1f)
                    .marquee(),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Pill(e.votes.toString(), StColors.tealLight, StColors.teal.copy(alpha = 0.12f))
            // An id missing from the map counts as lock time 0. With a lock at 1000, nowSec 999
            // disables the button and nowSec 1000 enables it.
            val locked = (voteLocks.value[e.id] ?: 0L) > nowSec
            val onVote = remember(vm, e) {
                { vm.vote(e.id, e.name) }
            }
            TextButton(onClick = onVote, enabled = !locked) {
                Text(if (locked) "✓" else L.t("👍 Stem"))
            }
        }
    }
}
