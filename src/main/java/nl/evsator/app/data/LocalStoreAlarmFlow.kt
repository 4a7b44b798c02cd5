/*
 * Exposes a preferences flow as a flow of AlarmSettings by wrapping each caller's collector in
 * LocalStoreAlarmCollector, so nothing is read until collect runs.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalStoreAlarmFlow(
    private val source: Flow<Preferences>,
    private val store: LocalStore,
) : kotlinx.coroutines.flow.Flow<AlarmSettings> {
    override suspend fun collect(collector: FlowCollector<AlarmSettings>) {
        source.collect(LocalStoreAlarmCollector(collector, store))
    }
}
