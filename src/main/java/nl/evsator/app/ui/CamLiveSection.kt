/*
 * Renders a section title and then a horizontally scrolling row with one card per station in
 * camLive, in list order. A tap on a card passes the station id to onOpen, and a tap on its camera
 * calls vm.watchCam with that same id; the string the camera callback receives is ignored.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

// "📹 Nu live met camera": horizontal strip of the stations that are live on camera.
@Composable
internal fun LazyItemScope.CamLiveSection(
    camLive: List<Station>,
    onOpen: (Int) -> Unit,
    vm: MainViewModel,
) {
    SectionTitle(L.t("📹 Nu live met camera"))
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Each key is the station id with a "c" prefix, so an id may appear only once in camLive,
        // because LazyRow rejects two items with the same key.
        items(camLive, key = { "c${it.id}" }) { station ->
            CamLiveCard(
                station = station,
                onOpen = { onOpen(station.id) },
                onOpenCam = { _ -> vm.watchCam(station.id) },
            )
        }
    }
}
