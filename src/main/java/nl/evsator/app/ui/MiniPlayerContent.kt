/*
 * Draws the mini player as one row: a logo, a text column that takes the spare width, then
 * play/pause and stop buttons. Its name and logo come from the given Station when there is one and
 * otherwise from the PlayerState, and both buttons only pass their clicks on to the caller's
 * callbacks.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState

/** The mini player's row: logo, name and song, play/pause and stop. */
@Composable
fun MiniPlayerContent(station: Station?, state: PlayerState, onToggle: () -> Unit, onStop: () -> Unit, subtitle: String?) {
    // The station's name wins over the player's own name, and an empty string is the last
    // fallback, so the text and the logo always get a value.
    val name = station?.name ?: state.stationName ?: ""
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        StationLogo(station?.logoUrl ?: state.logoUrl, name, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(name, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The song line is left out entirely when subtitle is null, and it scrolls with
            // marquee instead of being cut off with an ellipsis.
            if (subtitle != null) Text(subtitle, Modifier.marquee(), color = StColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        PlayButton(playing = state.isPlaying, buffering = state.isBuffering, enabled = true, onClick = onToggle)
        IconButton(onClick = onStop) { Icon(Icons.Filled.Close, L.t("Stop"), tint = StColors.muted) }
    }
}
