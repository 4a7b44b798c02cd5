/*
 * Parses the stored comma-separated recent ids from each preferences snapshot into a list and
 * sends it downstream.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class RecentIdsCollector(
    private val downstream: FlowCollector<List<Int>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val storedValue = value[store.recentKey] ?: ""
        // Order and duplicates are kept and pieces that are not numbers are skipped, so "4,,4,x"
        // gives [4, 4], and an absent key gives [].
        val recentValues = storedValue.split(',')
            .mapNotNull { it.toIntOrNull() }
        downstream.emit(recentValues)
    }
}
