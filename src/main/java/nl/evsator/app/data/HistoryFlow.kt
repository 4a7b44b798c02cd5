/*
 * Exposes history as a flow of HeardSong lists; each collect call collects the upstream
 * preferences flow once through a new HistoryCollector.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HistoryFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<List<HeardSong>> {
    override suspend fun collect(collector: FlowCollector<List<HeardSong>>) {
        upstream.collect(HistoryCollector(collector, store))
    }
}
