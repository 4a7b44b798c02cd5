/*
 * Turns each stored preferences snapshot into AlarmSettings and passes it to the downstream
 * collector, one result per incoming snapshot.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocalStoreAlarmCollector(
    private val collector: FlowCollector<AlarmSettings>,
    private val store: LocalStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.toAlarmSettings(store))
    }
}

/** CSV `alarmDays` ("1,2,3,4,5") → set van dagnummers 1..7. */
private fun Preferences.toAlarmSettings(store: LocalStore): AlarmSettings {
    val enabled = this[store.alarmOnKey] ?: false
    val hour = this[store.alarmHourKey] ?: 7
    val minute = this[store.alarmMinKey] ?: 30
    // Entries that don't parse, numbers outside 1..7 and duplicates are dropped, so "1,x,9,3,3"
    // gives {1,3}; a stored empty string yields an empty set, not the weekday default.
    val days = (this[store.alarmDaysKey] ?: "1,2,3,4,5")
        .split(',')
        .mapNotNull { it.toIntOrNull() }
        .filter { it in 1..7 }
        .toSet()
    val stationId = this[store.alarmStationKey]
    val stationName = this[store.alarmStationNameKey]
    return AlarmSettings(enabled, hour, minute, days, stationId, stationName)
}
