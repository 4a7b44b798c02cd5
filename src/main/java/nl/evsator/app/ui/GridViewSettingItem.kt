package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppSettings
import nl.evsator.app.i18n.L

/**
 * Once gridChosen is set, gridView alone decides; until then the switch shows on if gridView or
 * AppLook.defaultGrid is true.
 */
@Composable
internal fun LazyItemScope.GridViewSettingItem(vm: MainViewModel, settings: State<AppSettings>) {
    // Rasterweergave. Een eigen keuze gaat voor; anders telt ook de
    // standaard van het uiterlijk mee.
    SettingRow(
        L.t("Rasterweergave"),
        L.t("Stations als tegels i.p.v. een lijst."),
        if (settings.value.gridChosen) settings.value.gridView else settings.value.gridView || AppLook.defaultGrid,
        { vm.setGridView(it) },
    )
}
