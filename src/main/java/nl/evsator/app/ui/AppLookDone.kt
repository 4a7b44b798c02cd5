package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppConfig
import nl.evsator.app.i18n.L

/** Ends an app-look upload or removal: takes over the look the server sent back and says so, or shows its error. */
internal fun done(vm: MainViewModel, busy: MutableState<Boolean>, result: AppConfig, okMsg: String) {
    busy.value = false
    if (result.ok) { vm.setAppConfig(result); vm.toast(okMsg) } else vm.toast(result.error ?: L.t("Niet gelukt."))
}
