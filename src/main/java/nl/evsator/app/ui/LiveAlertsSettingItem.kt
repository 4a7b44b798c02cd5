/*
 * Favourites live-alert row reading liveAlerts from settings and routing toggles to the view
 * model.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppSettings
import nl.evsator.app.i18n.L

/**
 * Reading settings.value here makes the row recompose whenever the settings state changes,
 * including changes from elsewhere.
 */
@Composable
internal fun LazyItemScope.LiveAlertsSettingItem(vm: MainViewModel, settings: State<AppSettings>) {
    // Live-meldingen voor favorieten
    SettingRow(
        L.t("Melding als een favoriet live gaat"),
        L.t("Elk kwartier op de achtergrond gecontroleerd."),
        settings.value.liveAlerts,
        { vm.setLiveAlerts(it) },
    )
}
