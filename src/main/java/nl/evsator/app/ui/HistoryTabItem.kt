/*
 * Renders one history row for a heard song: logo, title and subtitle lines, a save toggle and
 * YouTube and Spotify buttons. The save toggle calls MainViewModel.toggleSaved, and the link
 * buttons pass a search query built from the song.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.HeardSong

@Composable
internal fun HistoryTabItem(song: HeardSong, savedTexts: Set<String>, context: Context, vm: MainViewModel, timeFmt: SimpleDateFormat) {
    // The query is artist and title joined by a space, skipping nulls, and it falls back to the
    // raw song text when blank, so artist "A" with no title gives "A".
    val query = listOfNotNull(song.artist, song.title).joinToString(" ").ifBlank { song.text }
    Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // Without an artist, the raw song text serves as the logo's label.
        StationLogo(song.artUrl, song.artist ?: song.text, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // Title falls back to the raw text when no title was parsed.
            Text(song.title ?: song.text, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.marquee())
            // The artist, when present, is followed by formatted time and station, all joined by "
            // · ", so "Artist · time · Station", or "time · Station" without an artist.
            Text(
                listOfNotNull(song.artist, timeFmt.format(Date(song.at)) + " · " + song.station).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall, color = StColors.muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.marquee()
            )
        }
        // Saved state is a lowercase match of song.text against savedTexts, so that set must hold
        // lowercased entries for the icon to show as saved.
        IconButton(onClick = { Haptics.tick(context); vm.toggleSaved(song) }) { SavedIconContent(song.text.lowercase() in savedTexts) }
        TextButton(onClick = { Links.youtube(context, query) }) { Text("YouTube") }
        TextButton(onClick = { Links.spotify(context, query) }) { Text("Spotify") }
    }
}
