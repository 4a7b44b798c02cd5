package nl.evsator.app.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class LocalStoreSettingsCollector(
    private val collector: FlowCollector<AppSettings>,
    private val store: LocalStore,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(
            AppSettings(
                autoplayLast = value[store.autoplayKey] ?: false,
                gridView = value[store.gridKey] ?: false,
                keepHistory = value[store.keepHistoryKey] ?: true,
                accent = value[store.accentKey] ?: 0,
                liveAlerts = value[store.liveAlertsKey] ?: true,
            )
        )
    }
}
