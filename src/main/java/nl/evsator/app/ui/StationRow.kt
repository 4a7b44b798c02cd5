/*
 * Draws one row of a station grid inside a lazy list. invoke takes the row at index from items,
 * which is already split into rows of up to cols stations, and gives each station an equal-weight
 * GridCard. Selected and playing flags come from the shared player state, and the click handlers
 * are remembered action objects.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station
import nl.evsator.app.playback.PlayerState

internal class StationRow(
    private val items: List<List<Station>>,
    private val cols: Int,
    private val onOpen: (Int) -> Unit,
    private val vm: MainViewModel,
    private val playerState: State<PlayerState>,
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val row = items[index]
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            row.forEach { s ->
                val selected = playerState.value.stationId == s.id
                val playing = playerState.value.isPlaying
                // Keyed on callback and station, so the action object survives recomposition and
                // is rebuilt only when either changes.
                val onOpenStation = remember(onOpen, s) { OpenStationAction(onOpen, s) }
                val onPlay = remember(vm, s) { StationPlayAction(vm, s) }
                GridCard(
                    station = s,
                    modifier = Modifier.weight(1f),
                    selected = selected,
                    playing = playing,
                    onClick = onOpenStation,
                    onPlay = onPlay,
                )
            }
            // Fill the rest of a short last row so the cards keep their width
            repeat(cols - row.size) {
                // With cols 3 and one station, two spacers leave the card one third of the width;
                // full rows get none.
                Spacer(Modifier.weight(1f))
            }
        }
    }
}
