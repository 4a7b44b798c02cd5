package nl.evsator.app.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Locale
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ManageData
import nl.evsator.app.i18n.L

/** Localized full or short weekday name with an uppercased first letter; dayIndex 0 is Monday. */
private fun dayName(dayIndex: Int, short: Boolean = false): String {
    // DayOfWeek.of accepts only 1 to 7, so dayIndex must be 0 to 6; any other value throws. The
    // language comes from L.lang, not the device locale.
    val s = DayOfWeek.of(dayIndex + 1).getDisplayName(
        if (short) TextStyle.SHORT else TextStyle.FULL,
        Locale(L.lang),
    )
    // The empty check keeps s[0] from throwing. For example, "maandag" becomes "Maandag".
    return if (s.isEmpty()) s else s[0].toString().uppercase() + s.substring(1)
}

/**
 * TopAppBar is still marked experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManageScreen(
    vm: MainViewModel,
    streamId: Int,
    name: String,
    onBack: () -> Unit,
    /** Tab selected when the screen opens. */
    initialTab: Int = 0,
) {
    val scope = rememberCoroutineScope()
    // This stays null until the first load fills it, and while it is null the tab content is
    // replaced by a spinner or a retry button.
    val data = remember { mutableStateOf<ManageData?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // This is saveable so the chosen tab survives recreation. initialTab applies only the first
    // time.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }

    // Keyed on streamId, so opening another stream loads its data again.
    LaunchedEffect(streamId) { load(scope, busy, vm, streamId, data, message) }

    val context = androidx.compose.ui.platform.LocalContext.current
    // A null uri means the picker was dismissed, so no action is sent.
    val pickBg = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) act(scope, busy, vm, streamId, data, message, "bg_upload", emptyMap())
    }
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) act(scope, busy, vm, streamId, data, message, "logo_upload", emptyMap())
    }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = {
                Text(
                    L.t("⚙️ Beheer · {0}", data.value?.stream?.name ?: name),
                    modifier = Modifier.marquee(),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            },
            navigationIcon = {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg),
            actions = {
                if (busy.value) {
                    CircularProgressIndicator(
                        Modifier.padding(end = 16.dp).width(20.dp).height(20.dp),
                        strokeWidth = 2.dp,
                    )
                }
            },
        )

        val tabs = listOf(
            L.t("📻 Station"),
            L.t("Instellingen"),
            L.t("Programmering"),
            L.t("Deejays"),
            L.t("Gastenboek"),
            L.t("💬 Berichtenbalk"),
            L.t("📣 Bericht"),
        )
        // Indices follow this list's order and must match the branches of the when below.
        WrapTabs(tabs, tab) { tab = it }

        message.value?.let {
            Surface(color = StColors.down.copy(alpha = 0.15f), modifier = Modifier.fillMaxWidth()) {
                Text(it, color = StColors.down, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(12.dp))
            }
        }

        val current = data.value
        if (current == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // If busy is set while data is null, the load is still running. Otherwise it ended
                // without data, and the user can retry.
                if (busy.value) CircularProgressIndicator()
                else TextButton(onClick = { load(scope, busy, vm, streamId, data, message) }) { Text(L.t("Opnieuw proberen")) }
            }
            // This skips every tab until data exists, so the panes below always get a non-null
            // ManageData.
            return@Column
        }

        // The else branch covers tab 6 and any other index.
        when (tab) {
            0 -> {
                val station = vm.stations.collectAsStateWithLifecycle().value.all.firstOrNull { it.id == streamId }
                StationEditPane(
                    current,
                    busy = busy.value,
                    onLogoPick = { pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onLogoDelete = {
                        act(scope, busy, vm, streamId, data, message, "logo_delete", emptyMap()) {
                            vm.toast(L.t("Logo verwijderd."))
                        }
                    },
                    onSave = {},
                    onStationSave = { action, fields ->
                        act(scope, busy, vm, streamId, data, message, action, fields) {
                            // The cached look for this stream is dropped before the forced
                            // refresh.
                            StationLookCache.forget(streamId)
                            vm.toast(L.t("Opgeslagen."))
                            vm.refresh(true)
                        }
                    },
                )
            }
            1 -> SettingsPane(
                current,
                bgUrl = if (current.bgV > 0) vm.api.baseUrl + "/assets/uploads/bg/station-$streamId.jpg?v=${current.bgV}" else null,
                busy = busy.value,
                onBgPick = { pickBg.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onBgDelete = { act(scope, busy, vm, streamId, data, message, "bg_delete", emptyMap()) },
                onSet = { field, value -> act(scope, busy, vm, streamId, data, message, "manage_set", mapOf("field" to field, "value" to value)) },
            )
            2 -> SchedulePane(current,
                { fields, done -> act(scope, busy, vm, streamId, data, message, "schedule_save", fields, done) },
                { id -> act(scope, busy, vm, streamId, data, message, "schedule_delete", mapOf("row_id" to id.toString())) },
            )
            3 -> DjsPane(current,
                { fields, done -> act(scope, busy, vm, streamId, data, message, "dj_save", fields, done) },
                { id -> act(scope, busy, vm, streamId, data, message, "dj_delete", mapOf("dj_id" to id.toString())) },
            )
            4 -> GuestbookPane(current,
                { id, what -> act(scope, busy, vm, streamId, data, message, "gb_action", mapOf("msg_id" to id.toString(), "do" to what)) },
                { id, text, done -> act(scope, busy, vm, streamId, data, message, "gb_action", mapOf("msg_id" to id.toString(), "do" to "reply", "reply" to text), done) },
            )
            // This pane gets vm and streamId rather than the loaded ManageData.
            5 -> MsgbarManagePane(vm, streamId)
            else -> BroadcastPane(current,
                onSend = { text, done -> act(scope, busy, vm, streamId, data, message, "broadcast", mapOf("text" to text), done) },
            )
        }
    }
}
