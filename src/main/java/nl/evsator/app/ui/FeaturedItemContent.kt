/*
 * Shows a localized section title above a horizontally scrolling row of featured station cards.
 * Each card reads the shared player state to mark whether its station is playing, and sends taps
 * either to onOpen with the station id or to the view model's play-or-toggle action.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState

/**
 * Inhoud van het "Nu populair"-item: sectietitel plus een horizontale rij
 * met featured stations.
 */
@Composable
internal fun LazyItemScope.FeaturedItemContent(
    featured: List<Station>,
    playerState: State<PlayerState>,
    onOpen: (Int) -> Unit,
    vm: MainViewModel,
) {
    SectionTitle(L.t("\uD83D\uDD25 Nu populair"))

    // Featured stations row
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys are "f" plus the station id; Compose requires unique keys, so duplicate ids in
        // featured would fail.
        items(
            count = featured.size,
            key = { "f" + featured[it].id },
            contentType = { null },
        ) { idx ->
            val station = featured[idx]
            // Only the card whose id equals the player's current stationId is shown as playing.
            val isPlaying = playerState.value.stationId == station.id
            // The first callback opens the station by id; the second starts it or toggles
            // playback.
            FeaturedCard(
                station,
                isPlaying,
                { onOpen(station.id) },
                { vm.playOrToggle(station) },
            )
        }
    }
}
