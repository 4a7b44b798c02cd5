package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.Station

/** Click handler for a station row in the alarm station picker: save the station
 *  to the alarm settings and dismiss the picker. */
internal class SaveAlarmStation(
    private val vm: MainViewModel,
    private val station: Station,
    private val alarmState: State<AlarmSettings>,
    private val pickStationState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Picking a station also turns the alarm on. Every other setting is copied from alarmState
        // as it stands when the row is clicked.
        vm.saveAlarm(alarmState.value.copy(enabled = true, stationId = station.id, stationName = station.name))
        pickStationState.value = false
    }
}
