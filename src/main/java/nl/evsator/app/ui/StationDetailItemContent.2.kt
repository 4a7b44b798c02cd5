package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.RecentTrack

private class StationDetailItemContent(
    private val items: List<RecentTrack>,
    private val context: Context,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val t = items[index]
        // Artist and title joined by a space, else text, else empty; artist "A" with null title
        // gives "A".
        val line = listOfNotNull(t.artist, t.title).joinToString(" ").ifBlank { t.text ?: "" }
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Logo label falls back from artist to title, then "?".
            StationLogo(t.artUrl, t.artist ?: t.title ?: "?", 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    t.title ?: t.text ?: "",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.marquee(),
                )
                // Empty when both artist and time are null; "X" and "12:00" give "X · 12:00".
                Text(
                    listOfNotNull(t.artist, t.time).joinToString(" · "),
                    color = StColors.muted,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Copy and share buttons appear only when there is non-blank text to act on.
            if (line.isNotBlank()) {
                // Keyed on context and line, so the action is rebuilt only when either changes.
                val onCopyLine = remember(context, line) { StationDetailAction1(context, line) }
                TextButton(onClick = onCopyLine) { Text("Copy line", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                val onShareLine = remember(context, line) { StationDetailAction2(context, line) }
                TextButton(onClick = onShareLine) { Text("Share line", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}
