/*
 * Exposes saved songs as a flow of HeardSong lists; each collect call collects the upstream
 * preferences once through a SavedSongsCollector.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SavedSongsFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<List<HeardSong>> {
    override suspend fun collect(collector: FlowCollector<List<HeardSong>>) {
        upstream.collect(SavedSongsCollector(collector, store))
    }
}
