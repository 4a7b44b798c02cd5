/*
 * Passes the stored last id from each preferences snapshot on unchanged, emitting null while that
 * key is unset.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

class LastIdCollector(
    private val downstream: FlowCollector<Int?>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[store.lastKey])
    }
}
