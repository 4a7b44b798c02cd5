/*
 * Maps each preferences snapshot to the integers stored under lastCamKey and forwards that set
 * downstream.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocalStoreLastCamCollector(
    private val collector: FlowCollector<Set<Int>>,
    private val store: LocalStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value.toLastCamSet(store))
    }
}

/**
 * A missing key gives an empty set, and stored strings that don't parse as Int are skipped.
 */
private fun Preferences.toLastCamSet(store: LocalStore): Set<Int> =
    this[store.lastCamKey]
        .orEmpty()
        .mapNotNull { it.toIntOrNull() }
        .toSet()
