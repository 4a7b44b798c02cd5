package nl.evsator.app.ui

import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ManageData
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

@Composable
fun ManageScreen(vm: MainViewModel, streamId: Int, onBack: () -> Unit) {
    var data by remember { mutableStateOf(ManageData()) }
    // Starts true because the LaunchedEffect below loads on first composition.
    var busy by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    var fracture by remember { mutableIntStateOf(0) }

    fun load() {
        busy = true
        scope.launch {
            // runCatching turns any thrown network or parsing error into null, so that case and a
            // non-ok reply both land in the else branch.
            val result = runCatching { vm.api.manageGet(streamId) }.getOrNull()
            if (result != null && result.ok) {
                data = result
                error = null
            } else {
                // The server's own error text wins. The translated fallback is used only when
                // there was no reply or it carried no error.
                error = result?.error ?: L.t("Geen verbinding.")
            }
            busy = false
        }
    }

    fun act(action: String, fields: Map<String, String>, onOk: () -> Unit = {}) {
        busy = true
        scope.launch {
            val result = runCatching { vm.api.manageDo(action, streamId, fields) }.getOrNull()
            if (result != null && result.ok) {
                data = result
                error = null
                // Runs only after a successful reply has replaced the shown data.
                onOk()
            } else {
                error = result?.error ?: L.t("Niet gelukt.")
            }
            busy = false
        }
    }

    // Picked images are read from the content resolver and uploaded for this stream.
    val pickBg = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy = true
        scope.launch {
            val result = runCatching {
                val bytes = withContext(Dispatchers.IO) {
                    // openInputStream can return null, and the resulting exception is caught by
                    // runCatching, so an unreadable pick shows the generic failure text. The whole
                    // file is read into memory on the IO dispatcher.
                    context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }
                vm.api.manageUpload(streamId, "bg", bytes)
            }.getOrNull()
            if (result != null && result.ok) {
                data = result
                error = null
            } else {
                error = result?.error ?: L.t("Niet gelukt.")
            }
            busy = false
        }
    }

    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy = true
        scope.launch {
            val result = runCatching {
                val bytes = withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                }
                vm.api.manageUpload(streamId, "logo", bytes)
            }.getOrNull()
            if (result != null && result.ok) {
                data = result
                error = null
            } else {
                error = result?.error ?: L.t("Niet gelukt.")
            }
            busy = false
        }
    }

    // Keyed on streamId, so the data reloads whenever a different stream is shown.
    LaunchedEffect(streamId) { load() }

    val station: Station? = data.station

    // Falls back to the public stream page when the station has no page of its own.
    val sharePage: (String) -> Unit = { text ->
        val pageUrl = station?.pageUrl ?: (vm.api.baseUrl + "/public_stream?id=" + streamId)
        scope.launch {
            val send = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                // Message text first, page URL on its own line after it.
                putExtra(Intent.EXTRA_TEXT, "$text\n$pageUrl")
            }
            context.startActivity(Intent.createChooser(send, null))
        }
    }
}
