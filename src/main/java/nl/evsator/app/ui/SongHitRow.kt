/*
 * Renders one song-search hit as a tappable card: logo, station name, song with its age, and a
 * play button. A tap on the card passes the hit's station id to onOpen. The station is looked up
 * in the view model during composition, to fill in a missing logo and to enable playback.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.SongHit
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState

@Composable
fun LazyItemScope.SongHitRow(
    h: SongHit,
    vm: MainViewModel,
    onOpen: (Int) -> Unit,
    playerDelegate: State<PlayerState>,
) {
    // Seconds since lastTs become minutes, clamped at 0. Example: a gap of 170 s gives 2, and a
    // lastTs ahead of the clock gives 0.
    val minutes = ((System.currentTimeMillis() / 1000 - h.lastTs) / 60).coerceAtLeast(0)
    // Null when the view model has no such station; then the play button is left out.
    val freshStation = vm.station(h.stationId)
    // The outer padding comes before clickable, so the 12/3 dp margin does not take taps. The last
    // 8.dp padding sits inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 3.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(cardColor())
            .clickable { onOpen(h.stationId) }
            .padding(8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The hit's own logo wins, and the station's logo is the fallback.
        StationLogo(h.logoUrl ?: freshStation?.logoUrl, h.stationName, 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                h.stationName,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.marquee(),
            )
            // Below 3 minutes the row shows "nu" in teal; otherwise the filled template in muted.
            // Example: 5 gives "{0} min geleden" with 5.
            Text(
                "${h.song} · ${if (minutes < 3) L.t("nu") else L.t("{0} min geleden", minutes)}",
                style = MaterialTheme.typography.bodySmall,
                color = if (minutes < 3) StColors.tealLight else StColors.muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.marquee(),
            )
        }
        if (freshStation != null) {
            // Shown as playing only when the player is on this station and is playing.
            val isThis = playerDelegate.value.stationId == freshStation.id && playerDelegate.value.isPlaying
            // Disabled when the station has no play URL.
            PlayButton(
                playing = isThis,
                buffering = false,
                enabled = freshStation.playUrl != null,
                size = 36.dp,
                onClick = { vm.play(freshStation) },
            )
        }
    }
}
