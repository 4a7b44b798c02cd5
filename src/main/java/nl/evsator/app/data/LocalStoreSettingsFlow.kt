/*
 * Exposes a preferences flow as a flow of AppSettings by wrapping each caller's collector in
 * LocalStoreSettingsCollector, so nothing is read until collect runs.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalStoreSettingsFlow(
    private val source: Flow<Preferences>,
    private val store: LocalStore,
) : kotlinx.coroutines.flow.Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        source.collect(LocalStoreSettingsCollector(collector, store))
    }
}
