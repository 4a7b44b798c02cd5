/*
 * Wraps a preferences flow so that collecting it yields favorite id sets; each collect runs the
 * upstream once through a new FavoriteIdsCollector.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class FavoriteIdsFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        upstream.collect(FavoriteIdsCollector(collector, store))
    }
}
