/*
 * Places a station's schedule section in a lazy list, with a name taken from the station or else
 * from now-playing data.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.data.Station

class StationScheduleItem(private val vm: MainViewModel, private val stationId: Int, private val station: Station?, private val np: NowPlaying?) {
  @Composable
  operator fun LazyItemScope.invoke() {
    // If both station and np are null, the name passed on is the empty string.
    val cachedName = station?.name ?: np?.station.orEmpty()
    StationScheduleSection(vm, stationId, cachedName)
  }
}
