/*
 * Turns a preferences flow into a flow of recent id lists; each collect call runs the upstream
 * once through a RecentIdsCollector.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class RecentIdsFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<List<Int>> {
    override suspend fun collect(collector: FlowCollector<List<Int>>) {
        upstream.collect(RecentIdsCollector(collector, store))
    }
}
