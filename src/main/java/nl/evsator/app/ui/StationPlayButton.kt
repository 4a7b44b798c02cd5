/*
 * Shows the large play button for one station and reflects the shared player state only when this
 * station is the current one.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station
import nl.evsator.app.playback.PlayerState

class StationPlayButton(private val isCurrent: Boolean, private val station: Station, private val vm: MainViewModel, private val player: State<PlayerState>) {
  @Composable
  operator fun invoke() {
    // For a station that isn't current, both flags stay false whatever the player does, so the
    // button shows its idle look.
    val isPlaying = isCurrent && player.value.isPlaying
    val isBuffering = isCurrent && player.value.isBuffering

    PlayButton(
      playing = isPlaying,
      buffering = isBuffering,
      enabled = station.playUrl != null,
      size = 72.dp,
      onClick = { vm.playOrToggle(station) },
    )
  }
}
