/*
 * Converts each preferences snapshot into a set of favorite ids and sends it downstream, once for
 * every upstream emission.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class FavoriteIdsCollector(
    private val downstream: FlowCollector<Set<Int>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val storedValue = value[store.favKey].orEmpty()
        // Entries that are not valid Int text are dropped and duplicates collapse; a missing key
        // gives an empty set.
        val filteredValues = storedValue.mapNotNull { it.toIntOrNull() }.toSet()
        downstream.emit(filteredValues)
    }
}
