/*
 * Draws one row of the alarm station picker in a lazy list, reading the station from the shared
 * item list by index and attaching a click handler that saves it as the alarm station and closes
 * the picker.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.Station

/** LazyListScope.items item-content lambda: one selectable station row. */
class StationItemContent(
    private val items: List<Any?>,
    private val vm: MainViewModel,
    private val alarmState: State<AlarmSettings>,
    private val pickStationState: MutableState<Boolean>,
) {
    /** Renders the station at [index] as a clickable row with logo, name and live dot. */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a Station, and indexing throws when index is outside
        // items.
        val s = items[index] as Station
        // The handler is rebuilt only when vm, alarmState or s changes; pickStationState is not a
        // key, so the existing handler is kept when only that changes.
        val onClick = remember(vm, alarmState, s) { SaveAlarmStation(vm, s, alarmState, pickStationState) }
        Row(
            Modifier.fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StationLogo(s.logoUrl, s.name, size = 36.dp)
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the name all width left after the logo, spacer and live dot.
            Text(s.name, modifier = Modifier.weight(1f))
            LiveDot(s.isOnline)
        }
    }
}
