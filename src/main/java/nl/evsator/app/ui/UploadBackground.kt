/*
 * Turns an image Uri into upload data with BgImage.prepare and uploads it as the "bg" entry with
 * the MIME type image/jpeg, then hands the result to done.
 */
package nl.evsator.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppConfig
import nl.evsator.app.i18n.L

internal suspend fun uploadBackground(
    context: Context,
    uri: Uri,
    model: MainViewModel,
    busy: MutableState<Boolean>,
    done: (MainViewModel, MutableState<Boolean>, AppConfig, String) -> Unit,
) {
    val prepared = BgImage.prepare(context, uri)
    // A null result from prepare stops the upload: busy is cleared and a toast is shown, since
    // done is skipped on this path.
    if (prepared == null) {
        busy.value = false
        model.toast(L.t("Deze foto kan niet gelezen worden."))
        return
    }
    done(model, busy, model.api.appConfigUpload("bg", prepared, "image/jpeg"), L.t("Nieuwe achtergrond opgeslagen."))
}
