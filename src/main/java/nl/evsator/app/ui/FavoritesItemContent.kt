/*
 * Draws one row of the favorites list for the station at a given index. It marks the row using the
 * shared player state and sends open, play and favorite actions to the supplied callbacks and view
 * model.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station
import nl.evsator.app.playback.PlayerState

// Inhoud per station voor items() in de favorietenlijst
class FavoritesItemContent(
    private val items: List<Station>,
    private val onOpen: (Int) -> Unit,
    private val vm: MainViewModel,
    private val playerDelegate: State<PlayerState>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items; an out-of-range index throws.
        val s = items[index]
        // Reading the State inside the composable means a player change recomposes this row.
        val player by playerDelegate
        // Playing needs a matching id and isPlaying, while the next flag is true for a matching id
        // even when paused.
        StationRow(
            s,
            player.stationId == s.id && player.isPlaying,
            player.stationId == s.id,
            s.isOnline,
            true,
            { onOpen(s.id) },
            { vm.playOrToggle(s) },
            { vm.toggleFavorite(s.id) }
        )
    }
}
