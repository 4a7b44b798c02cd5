/*
 * Builds an AppSettings value from each preferences snapshot, filling in defaults for unset keys,
 * and emits it downstream.
 */
package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector
import nl.evsator.app.ui.isTv

class SettingsCollector(
    private val downstream: FlowCollector<AppSettings>,
    private val store: LocalStore
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Unset keys fall back to these defaults: autoplay off, history kept, accent 0 and live
        // alerts off. The third argument is true only once the grid key has been written, which
        // separates a user's choice from the device-based default.
        downstream.emit(
            AppSettings(
                value[store.autoplayKey] ?: false,
                // grid layout defaults to on for TV devices until the user sets it
                value[store.gridKey] ?: isTv(store.context),
                value[store.gridKey] != null,
                value[store.keepHistoryKey] ?: true,
                value[store.accentKey] ?: 0,
                value[store.liveAlertsKey] ?: false
            )
        )
    }
}
