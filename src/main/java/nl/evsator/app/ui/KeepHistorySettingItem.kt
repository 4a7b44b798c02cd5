/*
 * History row: shows keepHistory from AppSettings and sends each change to the view model.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppSettings
import nl.evsator.app.i18n.L

/**
 * Without local state, the switch moves only after the view model publishes updated settings.
 */
@Composable
internal fun LazyItemScope.KeepHistorySettingItem(vm: MainViewModel, settings: State<AppSettings>) {
    // Geschiedenis (gehoorde nummers)
    SettingRow(
        L.t("Gehoorde nummers bijhouden"),
        L.t("Alleen op dit toestel bewaard."),
        settings.value.keepHistory,
        { vm.setKeepHistory(it) },
    )
}
