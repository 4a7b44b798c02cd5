/*
 * Builds one station row per index from shared lists and states. For each row it works out the
 * favourite, active and playing flags, the next show and whether a reminder is set, then draws
 * StationRow. Callbacks are remembered with the station as a key, so they are kept while the
 * station stays the same.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.Station
import nl.evsator.app.playback.PlayerState

/** Renders the station row at the given index of the stations list. */
internal class StationListItemContent(
    private val items: List<Station>,
    private val nextShows: Map<Int, ScheduleShow>,
    private val onOpen: (Int) -> Unit,
    private val vm: MainViewModel,
    private val favorites: State<Set<Int>>,
    private val player: State<PlayerState>,
    private val reminderIds: State<Set<Int>>,
    private val ctx: Context
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val s = items[index]
        val show = nextShows[s.id]
        val isFav  = s.id in favorites.value
        val isThis = player.value.stationId == s.id
        // This flag is the player's overall state, not this station's. It is passed separately
        // from isActive.
        val isPlay = player.value.isPlaying
        val isSpin = player.value.isBuffering

        // The station is a key, so when a different station lands on this index it gets new
        // actions, not ones bound to the old station.
        val onRowTap = remember(onOpen, s) { OpenStationAction(onOpen, s) }
        val onPlay   = remember(vm, s)    { StationPlayAction(vm, s) }
        val onFav    = remember(vm, s)    { ToggleFavoriteAction(vm, s) }

        // A row without a next show is never marked as having a reminder.
        val hasRem = show != null && show.id in reminderIds.value
        // Only rows with an upcoming show get a reminder action.
        val onShowRem = if (show != null)
            remember(ctx, show, s, vm) { ReminderToggleAction(ctx, show, s, vm) }
        else
            null

        StationRow(
            station = s,
            isFavorite = isFav,
            isActive = isThis,
            isPlaying = isPlay,
            isLive = s.isOnline,
            onOpen = onRowTap,
            onPlay = onPlay,
            onFavorite = onFav,
            show = show,
            isSelected = hasRem,
            onExtra = onShowRem
        )
    }
}
