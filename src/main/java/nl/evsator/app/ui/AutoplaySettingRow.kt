/*
 * Shows an on/off row for autoplayLast, reading the current value from settings and passing each
 * toggle straight to vm.setAutoplay.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppSettings
import nl.evsator.app.i18n.L

@Composable
internal fun AutoplaySettingRow(vm: MainViewModel, settings: State<AppSettings>) {
    SettingRow(
        L.t("Laatste station automatisch starten"),
        L.t("Bij het openen van de app meteen verder luisteren."),
        (settings.value).autoplayLast,
    ) { vm.setAutoplay(it) }
}
