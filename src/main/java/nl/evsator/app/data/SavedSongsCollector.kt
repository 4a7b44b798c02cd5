/*
 * Decodes the saved songs text from each preferences snapshot into a HeardSong list using the same
 * serializer as history, then emits it.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class SavedSongsCollector(
    private val downstream: FlowCollector<List<HeardSong>>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val serializedItems = value[store.savedKey]
        // Both a missing key and a failed decode become an empty list, and the decode error is not
        // passed on to the collector.
        val savedSongs = serializedItems
            ?.let { runCatching { store.json.decodeFromString(store.historySer, it) }.getOrNull() }
            ?: emptyList()
        downstream.emit(savedSongs)
    }
}
