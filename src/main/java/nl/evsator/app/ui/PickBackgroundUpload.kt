/*
 * Turns a picked image Uri into an uploaded stream background and reports the outcome through
 * shared Compose states. If the image cannot be prepared or the upload fails, errorState is set;
 * if the upload succeeds, dataState is replaced. busyState is set back to false on each exit path.
 */
package nl.evsator.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableState

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ManageData
import nl.evsator.app.i18n.L

// Reads the picked image and uploads it as the stream's background.
internal class PickBackgroundUpload(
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
        // Clear busy before the early return, or the screen would stay busy.
        if (bg == null) {
            errorState.value = L.t("Deze foto kan niet gelezen worden.")
            busyState.value = false
            return
        }
        val result = vm.api.bgUpload(streamId, bg)
        if (result.ok) {
            // The upload result is itself a ManageData, so it replaces the whole screen data.
            dataState.value = result
            errorState.value = null
        } else {
            // Server error text wins, and the fixed message is used only when error is null.
            errorState.value = result.error ?: L.t("Uploaden mislukt. Probeer het nog eens.")
        }
        busyState.value = false
    }
}
