/*
 * Uploads a picked image as the stream logo in the same way as the background upload, but calls
 * logoUpload and also shows a toast through the view model on success. BgImage.prepare is reused
 * to read the image, and a null result stops before any network call.
 */
package nl.evsator.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ManageData
import nl.evsator.app.i18n.L

// Reads the picked image and uploads it as the stream's logo.
internal class PickLogoUpload(
    private val context: Context,
    private val uri: Uri,
    private val vm: MainViewModel,
    private val streamId: Int,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val dataState: MutableState<ManageData?>,
) {
    suspend fun run() {
        val bg = BgImage.prepare(context, uri)
        if (bg == null) {
            errorState.value = L.t("Deze foto kan niet gelezen worden.")
            busyState.value = false
            return
        }
        // Because run is suspend, this call can suspend the coroutine, and the states are written
        // only after it returns.
        val result = vm.api.logoUpload(streamId, bg)
        if (result.ok) {
            dataState.value = result
            errorState.value = null
            vm.toast(L.t("Logo opgeslagen."))
        } else {
            errorState.value = result.error ?: L.t("Uploaden van het logo is mislukt.")
        }
        // This line is reached after both success and server failure, so busy clears however the
        // upload ends.
        busyState.value = false
    }
}
