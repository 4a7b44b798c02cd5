/*
 * Reads a picked image from a content URI on the IO dispatcher, then uploads it as the "logo" app
 * config and passes the result and a success message to done.
 */
package nl.evsator.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

internal suspend fun uploadLogo(ctx: Context, uri: Uri, vm: MainViewModel, busy: MutableState<Boolean>) {
    val mime = ctx.contentResolver.getType(uri) ?: "image/png"
    val bytes = withContext(Dispatchers.IO) {
        runCatching { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull()
    }
    // A read exception or null stream yields null; files over 12 MiB (12,582,912 bytes) are
    // refused before any upload, and busy is cleared here because no upload starts.
    if (bytes == null || bytes.size > 12 * 1024 * 1024) {
        busy.value = false; vm.toast(L.t("Deze foto kan niet gelezen worden.")); return
    }
    done(vm, busy, vm.api.appConfigUpload("logo", bytes, if (mime == "image/png") "image/png" else mime),
        L.t("Nieuw logo opgeslagen."))
}
