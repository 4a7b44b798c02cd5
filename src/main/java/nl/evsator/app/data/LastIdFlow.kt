/*
 * Adapts a preferences flow into a flow of the last id, collecting upstream once per collect call
 * through a LastIdCollector.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LastIdFlow(
    private val upstream: Flow<Preferences>,
    private val store: LocalStore
) : Flow<Int?> {
    override suspend fun collect(collector: FlowCollector<Int?>) {
        upstream.collect(LastIdCollector(collector, store))
    }
}
