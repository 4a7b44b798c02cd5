/*
 * Maps a preferences flow to a flow of AppSettings; each collect call collects the upstream once
 * through a new SettingsCollector.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SettingsFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        upstream.collect(SettingsCollector(collector, store))
    }
}
