/*
 * Wraps a preferences flow so that collecting it yields the lastOnlineKey integer set, handing
 * each snapshot to LocalStoreLastOnlineCollector.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class LocalStoreLastOnlineFlow(
    private val source: Flow<Preferences>,
    private val store: LocalStore,
) : Flow<Set<Int>> {
    override suspend fun collect(collector: FlowCollector<Set<Int>>) {
        source.collect(LocalStoreLastOnlineCollector(collector, store))
    }
}
