/*
 * Decodes the stored history text from each preferences snapshot into a list of HeardSong and
 * emits it downstream.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class HistoryCollector(
    private val downstream: FlowCollector<List<HeardSong>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val serializedItems = value[store.historyKey]
        // A missing key and text that fails to decode both produce an empty list, so a decode
        // error is not thrown to the collector.
        val historyItems = serializedItems
            ?.let { runCatching { store.json.decodeFromString(store.historySer, it) }.getOrNull() }
            ?: emptyList()
        downstream.emit(historyItems)
    }
}
