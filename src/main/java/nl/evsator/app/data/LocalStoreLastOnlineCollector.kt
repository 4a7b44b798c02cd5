/*
 * Maps each preferences snapshot to the integers stored under lastOnlineKey and forwards that set,
 * one emission per snapshot.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocalStoreLastOnlineCollector(
    private val collector: FlowCollector<Set<Int>>,
    private val store: LocalStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key emits an empty set, and strings that don't parse as Int are dropped.
        collector.emit(value.toLastOnlineSet(store))
    }
}

// ── Snapshot helpers ────────────────────────────────────────────────────────

private fun Preferences.toLastOnlineSet(store: LocalStore): Set<Int> =
    this[store.lastOnlineKey]
        .orEmpty()
        .mapNotNull { it.toIntOrNull() }
        .toSet()
