/*
 * Asks the model's api to remove the "logo" config entry, then passes the returned AppConfig and a
 * translated confirmation to done.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppConfig
import nl.evsator.app.i18n.L

internal suspend fun removeLogo(
    model: MainViewModel,
    busy: MutableState<Boolean>,
    done: (MainViewModel, MutableState<Boolean>, AppConfig, String) -> Unit,
) {
    done(model, busy, model.api.appConfigRemove("logo"), L.t("Verwijderd."))
}
