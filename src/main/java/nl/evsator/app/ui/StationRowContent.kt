/*
 * Lays out one station row from left to right: a logo box with overlays, a weighted text column,
 * then the favourite and play buttons. Every value comes in as a parameter. Taps go back only
 * through onFavorite, onPlay and onExtra, so the caller owns favourites, playback and reminder
 * selection.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

/**
 * Inside of one station row (StationRow): logo with live dot, name and now playing, the next show
 * with its reminder bell, then the favourite heart and the play button.
 */
@Composable
internal fun StationRowContent(
    station: Station,
    isActive: Boolean,
    isLive: Boolean,
    onFavorite: () -> Unit,
    isFavorite: Boolean,
    onPlay: () -> Unit,
    show: ScheduleShow?,
    onExtra: (() -> Unit)?,
    isSelected: Boolean,
    isPlaying: Boolean,
) {
    Row(Modifier.fillMaxWidth().padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            // The logo size is multiplied by AppLook.logoScale, so a scale of 1.25 turns 52 dp
            // into 65 dp.
            StationLogo(station.logoUrl, station.name, 52.dp * AppLook.logoScale)
            // The overlays share the logo's Box, so they draw on top of it. LiveDot is called
            // whatever isLive is, and it gets isLive to choose its look.
            Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) { LiveDot(isLive) }
            if (station.camLive) CamBadge(Modifier.align(Alignment.BottomStart).padding(3.dp))
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives this column all the width left after the logo, the spacer and the two
        // buttons, so long text is cut short instead of pushing the buttons off the row.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // fill = false lets the name take only its own width, so the bars sit right after
                // it and only the name is shortened when space runs out.
                Text(station.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false).marquee())
                // Bars show only for the active station while it is playing; an active station
                // that is paused shows none.
                if (isActive && isPlaying) {
                    Spacer(Modifier.width(6.dp))
                    EqualizerBars()
                }
            }
            // There is no now-playing line when the station has none.
            station.nowPlaying?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = StColors.muted,
                    maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.marquee())
            }
            if (show != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title and the start time are translated separately and then joined with
                    // a middle dot.
                    Text(L.t("Straks: {0}", show.title) + " · " + L.t("om {0}", show.start),
                        style = MaterialTheme.typography.labelSmall, color = StColors.tealLight,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false))
                    // The bell appears only when the caller passes onExtra: 🔔 for a selected show,
                    // 🔕 otherwise, and a tap calls onExtra.
                    if (onExtra != null) {
                        Text(if (isSelected) "🔔" else "🔕", Modifier.clickable(onClick = onExtra).padding(horizontal = 6.dp))
                    }
                }
            }
        }
        IconButton(onClick = onFavorite, content = stationRowFavoriteIcon(isFavorite))
        // buffering is always false here. Play is disabled when the station has no playUrl, and
        // the playing look uses the same condition as the equalizer bars.
        PlayButton(playing = isActive && isPlaying, buffering = false, enabled = station.playUrl != null,
            size = 40.dp, onClick = onPlay)
    }
}
