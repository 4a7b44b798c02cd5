/*
 * Builds the station management screen: a top bar, a row of tabs and one pane per tab, each
 * editing part of one stream's manage data on the server. ManageScreen owns three pieces of state:
 * the loaded data, a busy flag and an error message. It passes them to load and act, which run the
 * API call in the screen's coroutine scope, swap in the server reply, set or clear the message and
 * reset busy. The panes keep only local dialog state and report edits through callbacks. The
 * schedule, deejay, guestbook-reply and broadcast callbacks carry a done callback that act runs
 * only after a good reply, so a failed save leaves the dialog or text in place with the error
 * shown above. The message-bar tab manages its own state through the second act overload, and no
 * pane renders until the first load has succeeded.
 */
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Card
import androidx.compose.material3.RadioButton
import androidx.compose.ui.graphics.Color as ComposeColor
import nl.evsator.app.data.ManageShow
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import nl.evsator.app.data.ManageDj
import androidx.compose.material3.Switch
import nl.evsator.app.data.ManageGbMessage
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.data.MsgbarOwner

/** Localized full or short weekday name with an uppercased first letter; dayIndex 0 is Monday. */
fun dayName(dayIndex: Int, short: Boolean = false): String {
    // DayOfWeek.of counts 1..7 from Monday, hence the +1; an index outside 0..6 makes it throw
    // DateTimeException.
    val s = DayOfWeek.of(dayIndex + 1).getDisplayName(
        if (short) TextStyle.SHORT else TextStyle.FULL,
        Locale(L.lang),
    )
    // Only the first character is uppercased and the rest is kept, so a Dutch "maandag" becomes
    // "Maandag"; the empty check keeps s[0] from throwing.
    return if (s.isEmpty()) s else s[0].toString().uppercase() + s.substring(1)
}

/**
 * Entry point for managing one stream: it loads the data once per streamId, wires the photo
 * pickers, and maps the selected tab to a pane whose callbacks all go through load or act with the
 * same shared state.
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
    // Null until the first good load; plain remember, so after the activity is recreated the data
    // is gone and the effect below loads it again.
    val data = remember { mutableStateOf<ManageData?>(null) }
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    // The tab index is saveable, so the chosen tab survives recreation even though the data has to
    // be reloaded.
    var tab by rememberSaveable { mutableIntStateOf(initialTab) }

    // Runs on first composition and again whenever streamId changes, replacing the data with that
    // stream's.
    LaunchedEffect(streamId) { load(scope, busy, vm, streamId, data, message) }

    val context = androidx.compose.ui.platform.LocalContext.current
    // A null uri means the picker was cancelled and nothing happens; otherwise busy is set before
    // the coroutine starts so the spinner appears at once, and the upload gets the same data,
    // message and busy state as act.
    val pickBg = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) { busy.value = true; scope.launch { PickBackgroundUpload(context, uri, vm, streamId, message, busy, data).run() } }
    }
    // Same flow as the background picker, but it runs PickLogoUpload.
    val pickLogo = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) { busy.value = true; scope.launch { PickLogoUpload(context, uri, vm, streamId, message, busy, data).run() } }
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
                    // Shown while any load, act or upload holds the shared busy flag.
                    CircularProgressIndicator(
                        Modifier.padding(end = 16.dp).width(20.dp).height(20.dp),
                        strokeWidth = 2.dp,
                    )
                }
            },
        )

        // The order of these labels must match the indices in the when below: 0 station, 1
        // settings, 2 schedule, 3 deejays, 4 guestbook, 5 message bar, and any other index shows
        // the broadcast pane.
        val tabs = listOf(
            L.t("📻 Station"),
            L.t("Instellingen"),
            L.t("Programmering"),
            L.t("Deejays"),
            L.t("Gastenboek"),
            L.t("💬 Berichtenbalk"),
            L.t("📣 Bericht"),
        )
        WrapTabs(tabs, tab) { tab = it }

        // Holds the last failure from load or act; the next good reply sets it back to null, which
        // removes the banner.
        message.value?.let {
            Surface(color = StColors.down.copy(alpha = 0.15f), modifier = Modifier.fillMaxWidth()) {
                Text(it, color = StColors.down, style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.padding(12.dp))
            }
        }

        val current = data.value
        // Without data no pane can render, so the screen shows a spinner while a request runs and
        // a retry button that calls load again once it has failed.
        if (current == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                if (busy.value) CircularProgressIndicator()
                else TextButton(onClick = { load(scope, busy, vm, streamId, data, message) }) { Text(L.t("Opnieuw proberen")) }
            }
            // Leaves the Column lambda early, so the when below is skipped until data exists; the
            // error banner above still shows.
            return@Column
        }

        when (tab) {
            0 -> {
                // Looks up the stream in the view model's station list; it is null when the id is
                // not listed, and the QR share then falls back to a built URL such as baseUrl +
                // "/public_stream?id=42" for stream 42.
                val station = vm.stations.collectAsStateWithLifecycle().value.all.firstOrNull { it.id == streamId }
                StationEditPane(
                    current,
                    busy = busy.value,
                    onPickLogo = { pickLogo.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                    onDeleteLogo = {
                        act(scope, busy, vm, streamId, data, message, "logo_delete", emptyMap()) {
                            vm.toast(L.t("Logo verwijderd."))
                        }
                    },
                    onShareQr = { scope.launch { ShareStationQrAction(context, current, station, name, station?.pageUrl ?: (vm.api.baseUrl + "/public_stream?id=" + streamId)).run() } },
                    onSave = { action, fields ->
                        act(scope, busy, vm, streamId, data, message, action, fields) {
                            // Runs only after a good reply: it calls forget for this stream's look
                            // cache, shows the toast and then asks the view model to refresh.
                            StationLookCache.forget(streamId)
                            vm.toast(L.t("Opgeslagen."))
                            vm.refresh(true)
                        }
                    },
                )
            }
            // The background URL carries bgV as a query value; for stream 42 with bgV 3 it is
            // ".../assets/uploads/bg/station-42.jpg?v=3", so each new version gives a new URL, and
            // a bgV of 0 gives null and no image.
            1 -> SettingsPane(
                current,
                bgUrl = if (current.bgV > 0) vm.api.baseUrl + "/assets/uploads/bg/station-$streamId.jpg?v=${current.bgV}" else null,
                isBusy = busy.value,
                onPickPhoto = { pickBg.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                onDeleteBg = { act(scope, busy, vm, streamId, data, message, "bg_delete", emptyMap()) },
                onModeSelected = { field, value -> act(scope, busy, vm, streamId, data, message, "manage_set", mapOf("field" to field, "value" to value)) },
            )
            // The done callback becomes act's onOk, so ShowDialog closes only after a good reply;
            // delete passes no callback.
            2 -> SchedulePane(current,
                { fields, done -> act(scope, busy, vm, streamId, data, message, "schedule_save", fields, done) },
                { id -> act(scope, busy, vm, streamId, data, message, "schedule_delete", mapOf("row_id" to id.toString())) },
            )
            3 -> DjsPane(current,
                { fields, done -> act(scope, busy, vm, streamId, data, message, "dj_save", fields, done) },
                { id -> act(scope, busy, vm, streamId, data, message, "dj_delete", mapOf("dj_id" to id.toString())) },
            )
            // Both callbacks send the same gb_action and differ only in the "do" field; the reply
            // variant adds the text and closes its dialog through done.
            4 -> GuestbookPane(current,
                { id, what -> act(scope, busy, vm, streamId, data, message, "gb_action", mapOf("msg_id" to id.toString(), "do" to what)) },
                { id, text, done -> act(scope, busy, vm, streamId, data, message, "gb_action", mapOf("msg_id" to id.toString(), "do" to "reply", "reply" to text), done) },
            )
            // This pane gets the view model and streamId instead of the loaded ManageData.
            5 -> MsgbarManagePane(vm, streamId)
            else -> BroadcastPane(current,
                onSend = { text, done -> act(scope, busy, vm, streamId, data, message, "broadcast", mapOf("text" to text), done) },
            )
        }
    }
}

/** Loads the manage data of one stream into [data]; a failed load leaves the old data and sets [error]. */
internal fun load(
    scope: CoroutineScope, busy: MutableState<Boolean>, vm: MainViewModel, streamId: Int,
    data: MutableState<ManageData?>, error: MutableState<String?>,
) {
        // Busy is set synchronously, before the coroutine starts, so the caller sees it on the
        // next frame.
        busy.value = true
        scope.launch {
            // runCatching turns a thrown failure into null, which ends in the generic connection
            // message; a reply with ok false shows its own error text when it has one.
            val result = runCatching { vm.api.manageGet(streamId) }.getOrNull()
            if (result != null && result.ok) {
                data.value = result
                error.value = null
            } else {
                error.value = result?.error ?: L.t("Geen verbinding.")
            }
            // Reached on both paths, so busy is always cleared once the request ends.
            busy.value = false
        }
}

/** Sends one manage action; the reply replaces [data], and [onOk] runs only after a good reply. */
internal fun act(
    scope: CoroutineScope, busy: MutableState<Boolean>, vm: MainViewModel, streamId: Int,
    data: MutableState<ManageData?>, error: MutableState<String?>,
    action: String, fields: Map<String, String>, onOk: () -> Unit = {},
) {
        busy.value = true
        scope.launch {
            // The reply is a full ManageData, so a good reply replaces the whole screen state
            // rather than patching the field that changed.
            val result = runCatching { vm.api.manageDo(action, streamId, fields) }.getOrNull()
            if (result != null && result.ok) {
                data.value = result
                error.value = null
                // onOk runs after data has been replaced, so a dialog it closes reveals the
                // updated list.
                onOk()
            } else {
                error.value = result?.error ?: L.t("Niet gelukt.")
            }
            busy.value = false
        }
}

/** Sends one message-bar owner action (the pairs become the form fields); the reply replaces [data]. */
internal fun act(
    scope: CoroutineScope, busy: MutableState<Boolean>, vm: MainViewModel, streamId: Int,
    data: MutableState<MsgbarOwner?>, error: MutableState<String?>, vararg p: Pair<String, String>,
) {
        busy.value = true
        scope.launch {
            // The pairs become the request map; a repeated key keeps its last value, e.g.
            // ("a","1") and ("a","2") send a=2.
            val d = vm.api.msgbarOwnerDo(streamId, mapOf(*p))
            // The reply replaces data only when ok; otherwise the old data stays and the error
            // text, or the fallback, is shown.
            if (d.ok) { data.value = d; error.value = null } else error.value = d.error ?: L.t("Niet gelukt.")
            busy.value = false
        }
}

/**
 * Shows the background preview and the two server-supplied mode lists; every choice is sent at
 * once through the callbacks, and the only local state is the delete confirmation.
 */
@Composable
private fun SettingsPane(
    data: ManageData, bgUrl: String?, isBusy: Boolean,
    onPickPhoto: () -> Unit, onDeleteBg: () -> Unit,
    onModeSelected: (String, String) -> Unit,
) {
    var showConfirmDelete by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {

        // ── Achtergrond ──
        Text(L.t("🖼️ Achtergrond"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(6.dp))
        Surface(Modifier.fillMaxWidth().height(150.dp), shape = RoundedCornerShape(14.dp), color = StColors.surface) {
            Box(contentAlignment = Alignment.Center) {
                // A null bgUrl means no custom background (bgV was 0), so a placeholder text is
                // shown instead of an image.
                if (bgUrl != null) {
                    AsyncImage(model = bgUrl, contentDescription = L.t("Achtergrond"), modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Text(L.t("Nog geen eigen achtergrond"), color = StColors.muted)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Disabled while busy so a new pick cannot start while a request runs; the label
            // switches to "Andere foto" once a background exists.
            Button(onClick = onPickPhoto, enabled = !isBusy) {
                Text(if (bgUrl == null) L.t("Foto kiezen") else L.t("Andere foto"))
            }
            // Delete is offered only when there is a background to remove.
            if (bgUrl != null) {
                OutlinedButton(onClick = { showConfirmDelete = true }, enabled = !isBusy) {
                    Text(L.t("Verwijderen"), color = StColors.bad)
                }
            }
        }
        Text(L.t("Liggende foto werkt het mooist (bijv. 1920 × 1080). Hij komt achter je station in de app en op je stationspagina."), color = StColors.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        // onDeleteBg runs only from the confirm button; dismissing or cancelling just closes the
        // dialog.
        if (showConfirmDelete) {
            AlertDialog(
                onDismissRequest = { showConfirmDelete = false },
                confirmButton = { TextButton(onClick = { showConfirmDelete = false; onDeleteBg()}) { Text(L.t("Verwijderen"), color = StColors.bad) } },
                dismissButton = { TextButton(onClick = { showConfirmDelete = false }) { Text(L.t("Annuleren")) } },
                title = { Text(L.t("Achtergrond verwijderen?")) },
                text = { Text(L.t("De achtergrond verdwijnt uit de app en van je stationspagina.")) }
            )
        }

        Spacer(Modifier.height(20.dp))
        // ── Verzoekjes ──
        Text(L.t("🎵 Verzoekjes"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        // One row per option from the server; a row is marked when its key equals the stream's
        // current mode, so no row is marked when stream is null.
        data.requestModes.forEach { opt ->
            OptionRow(opt.label, data.stream?.requestsMode == opt.key) {
                // The path string is not called directly; it goes out as the "field" value of a
                // manage_set action along with the option key.
                onModeSelected("/api/settings/requests-mode", opt.key)
            }
        }

        Spacer(Modifier.height(20.dp))
        // ── Gastenboek ──
        Text(L.t("📖 Gastenboek"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.height(4.dp))
        data.guestbookModes.forEach { opt ->
            OptionRow(opt.label, data.stream?.guestbookMode == opt.key) {
                onModeSelected("/api/settings/guestbook-mode", opt.key)
            }
        }

        Spacer(Modifier.height(12.dp))
        Text(
            L.t("Wijzigingen gelden meteen, ook op de website."),
            color = StColors.muted,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the click target, and the selected one gets a faint accent fill.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 2.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) StColors.accent.copy(alpha = 0.08f) else StColors.surface
    ) {
        // Unselected labels get three spaces in place of "✓ " so their text lines up roughly with
        // the selected row.
        Text(
            (if (selected) "✓ " else "   ") + L.t(label),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) StColors.accent else StColors.text
        )
    }
}

/**
 * Lists the shows, with one ShowDialog used for both adding and editing and a confirmation before
 * delete.
 */
@Composable
private fun SchedulePane(
    data: ManageData,
    onSave: (Map<String, String>, () -> Unit) -> Unit,
    onDelete: (Int) -> Unit,
) {
    // The dialog opens when adding is true or edit is set; each button sets one and clears the
    // other, so add mode always has a null edit.
    var edit by remember { mutableStateOf<ManageShow?>(null) }
    var adding by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf<ManageShow?>(null) }

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        item {
            Button(
                onClick = { adding = true; edit = null },
                modifier = Modifier.fillMaxWidth(),
            ) { Text("+ Toevoegen") }
        }
        // Each card reads like "Maandag 22:00–02:00  Nachtshow", with the host on a second line.
        items(data.schedule) { show ->
            Card(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text("${dayName(show.weekday)} ${show.start}–${show.end}  ${show.title}",
                            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                        // The host line is skipped when the host is null or only whitespace.
                        if (!show.host.isNullOrBlank())
                            Text(show.host, style = MaterialTheme.typography.bodySmall,
                                color = ComposeColor.Gray, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    TextButton(onClick = { edit = show; adding = false }) { Text("Bewerken") }
                    IconButton(onClick = { confirmDel = show }) {
                        Icon(Icons.Filled.Delete, "Verwijderen", tint = MaterialTheme.colorScheme.error)
                    }
                }
            }
        }
    }

    // Cancel closes the dialog at once, while a save closes it only through act's onOk after a
    // good reply.
    if (adding || edit != null)
        ShowDialog(edit, { adding = false; edit = null }) { p -> onSave(p) { adding = false; edit = null } }
    // confirmDel is cleared right after onDelete without waiting for the reply; a failure shows up
    // only in the screen's error banner.
    confirmDel?.let { s ->
        AlertDialog(
            onDismissRequest = { confirmDel = null },
            confirmButton = {
                TextButton(onClick = { onDelete(s.id); confirmDel = null }) { Text("Toch verwijderen") }
            },
            dismissButton = { TextButton(onClick = { confirmDel = null }) { Text("Annuleren") } },
            title = { Text("Uitzending verwijderen") },
            text = { Text("${dayName(s.weekday)} ${s.start}–${s.end}: ${s.title}") },
        )
    }
}

/**
 * Dialog for adding or editing a show: caps title 100 / host 100 / description 255, validates
 * times as HH:MM 24h, lets an end before start run past midnight and offers day presets.
 * `edit == null` ⇒ add mode.
 */
@Composable
private fun ShowDialog(edit: ManageShow?, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    // Edit mode starts with the show's one weekday; add mode starts empty, which keeps the save
    // button disabled until a day is picked.
    var days by remember { mutableStateOf(edit?.let { setOf(it.weekday) } ?: setOf<Int>()) }
    var start by remember { mutableStateOf(edit?.start ?: "") }
    var end by remember { mutableStateOf(edit?.end ?: "") }
    var title by remember { mutableStateOf(edit?.title ?: "") }
    var host by remember { mutableStateOf(edit?.host ?: "") }
    var desc by remember { mutableStateOf(edit?.description ?: "") }

    // The regex demands two digits on each side of the colon and the bounds check the values:
    // "09:30" passes, "24:00" fails on the hour and "9:30" fails the regex.
    fun isTime(v: String) = Regex("""^\d{2}:\d{2}$""").containsMatchIn(v) &&
        v.split(":")[0].toInt() < 24 && v.split(":")[1].toInt() < 60

    // The enabled check validates fix(start) and fix(end), so digit-only input such as "930"
    // already counts as a valid time.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                enabled = days.isNotEmpty() && start.isNotBlank() && isTime(fix(start)) &&
                    end.isNotBlank() && isTime(fix(end)) && title.isNotBlank(),
                onClick = {
                    val t = title.trim()
                    val h = host.trim()
                    val d = desc.trim()
                    // Bij toevoegen meerdere dagen → split per weekday (comma-list in opslag)
                    val ds = if (edit != null) setOf(days.first())
                        else days
                    onSave(buildMap {
                        // Days are sorted and joined with commas, so an add for {4,0,2} sends
                        // "0,2,4"; in edit mode the set holds one day, and the enabled check
                        // guarantees it is not empty.
                        put("day", ds.sorted().joinToString(","))
                        // fix is applied only here and in the check; the text fields keep showing
                        // what was typed.
                        put("startTime", fix(start)); put("endTime", fix(end))
                        put("title", t); put("host", h); put("description", d)
                        // The id is added only in edit mode, so an add request carries none.
                        if (edit != null) put("id", edit.id.toString())
                    })
                }) { Text(if (edit == null) L.t("Toevoegen") else L.t("Opslaan")) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L.t("Annuleren")) } },
        title = { Text(if (edit == null) L.t("Programma toevoegen") else L.t("Programma wijzigen")) },
        text = {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                Text(if (edit == null) L.t("Dagen (meerdere mogelijk)") else L.t("Dag"), color = StColors.muted, style = MaterialTheme.typography.labelMedium)
                // Preset-chips bovenaan — selecteren de set in één tik
                if (edit == null) {
                    // Each preset replaces the whole set and is highlighted only on an exact
                    // match, so Monday to Friday plus Saturday highlights no preset.
                    Row(modifier = Modifier.padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        StChip(L.t("Ma–vr"), days == (0..4).toSet(), { days = (0..4).toSet() })
                        StChip(L.t("Weekend"), days == setOf(5, 6), { days = setOf(5, 6) })
                        StChip(L.t("Elke dag"), days == (0..6).toSet(), { days = (0..6).toSet() })
                    }
                }
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
                    (0..6).forEach { d ->
                        val sel = days.contains(d)
                        // In edit mode a tap replaces the single day; in add mode it toggles that
                        // day in or out of the set.
                        FilterChip(
                            selected = sel,
                            onClick = {
                                days = if (edit != null) setOf(d)
                                    else if (sel) days - d else days + d
                            },
                            label = { Text(dayName(d, short = true)) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Free text is accepted here; normalizing and checking happen at save time
                    // through fix and isTime.
                    OutlinedTextField(
                        value = start,
                        onValueChange = { start = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(L.t("Start")) },
                        placeholder = { Text("HH:MM") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    OutlinedTextField(
                        value = end,
                        onValueChange = { end = it },
                        modifier = Modifier.weight(1f),
                        label = { Text(L.t("Eind")) },
                        placeholder = { Text("HH:MM") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                }
                // take cuts over-long pasted text down to the limit rather than rejecting it,
                // unlike the guestbook reply field.
                OutlinedTextField(value = title, onValueChange = { title = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Titel")) }, singleLine = true)
                OutlinedTextField(value = host, onValueChange = { host = it.take(100) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Presentator/host")) }, singleLine = true)
                OutlinedTextField(value = desc, onValueChange = { desc = it.take(255) }, modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Omschrijving")) }, singleLine = false)
                Text(L.t("Een eindtijd vóór de begintijd loopt door na middernacht (bijv. 22:00–02:00)."), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        },
    )
}

// Turns digit-only input such as "930" or "0930" into "09:30"; anything else is only trimmed.
private fun fix(s: String): String {
    // Examples: "930" pads to "0930" and gives "09:30"; "9.30" has no colon, so its digits also
    // give "09:30"; "12345" has five digits and comes back only trimmed, and "9:30" keeps its
    // colon and then fails isTime.
    val digits = s.filter { it.isDigit() }
    if (':' !in s && digits.length in 3..4) {
        val padded = digits.padStart(4, '0')
        return padded.take(2) + ":" + padded.takeLast(2)
    }
    return s.trim()
}

/**
 * Lists the deejays, with one DjDialog for add and edit and a confirmation before delete.
 */
@Composable
private fun DjsPane(
    data: ManageData,
    onAction: (Map<String, String>, () -> Unit) -> Unit,
    onDelete: (Int) -> Unit
) {
    var editDj by remember { mutableStateOf<ManageDj?>(null) }
    var showDjDialog by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf<ManageDj?>(null) }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item {
            // The header's add action opens the dialog with editDj still null, which means add
            // mode.
            DjsPaneHeader(data = data, onAdd = { showDjDialog = true })
        }
        if (data.djs.isEmpty()) {
            item { Text(L.t("Nog geen DJ's")) }
        }
        // Keys built from the id must be unique; LazyColumn throws when two deejays share an id.
        items(data.djs, key = { "dj${it.id}" }) { dj ->
            DjItem(
                dj = dj,
                onEdit = { editDj = dj },
                onDelete = { confirmDel = dj }
            )
        }
        item { Spacer(Modifier.height(80.dp)) }
    }
    // editDj is copied to a local so the dialog gets a stable value for this composition.
    if (showDjDialog || editDj != null) {
        val current = editDj
        DjDialog(
            edit = current,
            onDismiss = { showDjDialog = false; editDj = null },
            onSave = { fields ->
                onAction(fields) {
                    showDjDialog = false
                    editDj = null
                }
            }
        )
    }
    // Like the schedule, the confirmation closes right after onDelete, without waiting for the
    // server.
    confirmDel?.let { dj ->
        AlertDialog(
            onDismissRequest = { confirmDel = null },
            confirmButton = {
                TextButton(onClick = {
                    onDelete(dj.id)
                    confirmDel = null
                }) { Text(L.t("Verwijder")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDel = null }) { Text(L.t("Annuleer")) }
            },
            title = { Text(L.t("Verwijderen")) },
            text = { Text(L.t("{0} wordt verwijderd, ook de studio-login.", dj.name)) }
        )
    }
}

// Dialog to add or edit a DJ; the studio login fields appear when the camera switch is on.

@Composable
private fun DjDialog(edit: ManageDj?, onDismiss: () -> Unit, onSave: (Map<String, String>) -> Unit) {
    // Fields start from the deejay being edited; the password always starts empty and is never
    // filled in from existing data.
    var name by remember { mutableStateOf(edit?.name ?: "") }
    var show by remember { mutableStateOf(edit?.showTitle ?: "") }
    var cam by remember { mutableStateOf(edit?.camEnabled ?: false) }
    var login by remember { mutableStateOf(edit?.camLogin ?: "") }
    var pass by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Button(onClick = {
                onSave(buildMap { put("dj_name", name.trim()); put("show_title", show.trim())
                    // The switch is sent as "1" or "0".
                    put("cam_enabled", if (cam) "1" else "0")
                    // When editing, a blank password is left out of the map so the existing one is
                    // not overwritten; an add always sends login and password, even when empty.
                    if (edit != null) {
                        put("id", edit.id.toString()); put("cam_login", login.trim())
                        if (pass.isNotEmpty()) put("cam_password", pass)
                    } else {
                        put("cam_login", login.trim()); put("cam_password", pass)
                    }
                })
            }) { Text("Opslaan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(L.t("Annuleren")) } },
        title = { Text(if (edit == null) L.t("Deejay toevoegen") else L.t("Deejay wijzigen")) },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // Name is capped at 80 characters and the show title at 100 by truncating the
                // input.
                OutlinedTextField(value = name, onValueChange = { name = it.take(80) }, label = { Text(L.t("Naam")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                OutlinedTextField(value = show, onValueChange = { show = it.take(100) }, label = { Text("Programma (optioneel)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(10.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(L.t("Studio-login"), fontWeight = FontWeight.SemiBold)
                        Text(L.t("Live met camera, uitzenden en verzoekjes bijhouden"), color = StColors.muted, style = MaterialTheme.typography.labelSmall)
                    }
                    // The switch only hides the login fields; whatever they hold is still sent
                    // when it is off.
                    Switch(checked = cam, onCheckedChange = { cam = it })
                }
                if (cam) {
                    // Input is lowercased and reduced to letters, digits, '.', '_' and '-', capped
                    // at 40, so "DJ Max!" becomes "djmax".
                    OutlinedTextField(value = login, onValueChange = { login = it.lowercase().filter { c -> c.isLetterOrDigit() || c in "._-" }.take(40) }, label = { Text(L.t("Inlog-naam")) }, placeholder = { Text(L.t("bv. djnaam")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(value = pass, onValueChange = { pass = it }, label = { Text(if (edit == null) "Wachtwoord" else "Nieuw wachtwoord (leeg = ongewijzigd)") }, singleLine = true, modifier = Modifier.fillMaxWidth(), visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(), keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(keyboardType = androidx.compose.ui.text.input.KeyboardType.Password))
                }
            }
        }
    )
}

/** Gastenboek met de mogelijkheid om op berichten te reageren. */
@Composable
private fun GuestbookPane(
    data: ManageData,
    onDelete: (Int, String) -> Unit,
    onReply:  (Int, String, () -> Unit) -> Unit,
) {
    // confirmDelete and replyTo are set from the item callbacks below.
    var confirmDelete by remember { mutableStateOf<ManageGbMessage?>(null) }
    var replyTo by remember { mutableStateOf<ManageGbMessage?>(null) }
    // The reply dialog shows while replyTo is set.
    replyTo?.let { m ->
        var text by remember(m.id) { mutableStateOf(m.reply ?: "") }
        // The draft is remembered per message id, so opening another message starts from that
        // message's own reply; it is sent trimmed, and the dialog closes only after a good reply.
        AlertDialog(
            onDismissRequest = { replyTo = null },
            title = { Text(L.t("Reageren op {0}", m.name)) },
            text  = { Column {
                Text(m.message, style = MaterialTheme.typography.bodySmall, maxLines = 4,
                    overflow = TextOverflow.Ellipsis, color = StColors.muted)
                Spacer(Modifier.height(8.dp))
                // Input longer than 500 is refused outright, not cut, so a paste that would reach
                // 501 characters leaves the text unchanged.
                OutlinedTextField(value = text, onValueChange = { if (it.length <= 500) text = it },
                    modifier = Modifier.fillMaxWidth(), label = { Text(L.t("Reactie")) },
                    supportingText = { Text("${text.length}/500") }, minLines = 3)
            } },
            confirmButton = { TextButton(onClick = { onReply(m.id, text.trim()) { replyTo = null } }) { Text(L.t("Versturen")) } },
            dismissButton = { TextButton(onClick = { replyTo = null }) { Text(L.t("Annuleren")) } },
        )
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (data.guestbook.isEmpty()) {
            item { Text(L.t("Nog geen berichten")) }
        }
        // Items get onDelete directly plus setters that open the reply dialog or mark a message
        // for confirmation.
        items(data.guestbook, key = { "g" + it.id }) { gb ->
            GuestbookItem(gb, onDelete, { replyTo = it }, { confirmDelete = it })
        }
    }
}

/**
 * Sends a push message to the stream's followers and shows the follower count, the day's remaining
 * quota and the last send result.
 */
@Composable
private fun BroadcastPane(data: ManageData, onSend: (String, () -> Unit) -> Unit) {
    // The draft text survives recreation; the sent notice is plain remember and does not.
    var text by rememberSaveable { mutableStateOf("") }
    var sentInfo by remember { mutableStateOf<String?>(null) }
    // Keyed on sentTo, so the notice updates when a reply brings a new count; a null sentTo leaves
    // any earlier notice in place.
    LaunchedEffect(data.sentTo) {
        data.sentTo?.let { sentInfo = L.t("✅ Verstuurd naar {0} toestellen.", it) }
    }
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
    ) {
        Text(
            L.t("Stuur een melding naar iedereen die {0} als favoriet heeft in de app.", data.stream?.name ?: ""),
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(6.dp))
        Text(
            L.t("{0} volgers met meldingen aan · nog {1} bericht(en) vandaag", data.followers, data.broadcastLeft),
            color = StColors.Muted,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.height(12.dp))
        // The length check runs before newlines become spaces; the swap is one character for one,
        // so the 160 cap still holds.
        OutlinedTextField(
            value = text,
            // Messages are capped at 160 characters and kept on a single line
            onValueChange = { if (it.length <= 160) text = it.replace("\n", " ") },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(L.t("Bericht")) },
            supportingText = { Text("${text.length}/160") },
            minLines = 3,
        )
        Spacer(Modifier.height(8.dp))
        // Needs at least three characters after trimming and quota left, so "  hi " with two
        // characters stays disabled; a good reply clears the text through the done callback.
        Button(
            onClick = { onSend(text.trim()) { text = "" } },
            enabled = text.trim().length >= 3 && data.broadcastLeft > 0,
            colors = ButtonDefaults.buttonColors(containerColor = StColors.Teal, contentColor = StColors.OnAccent),
        ) { Text(L.t("Verstuur")) }
        sentInfo?.let { Text(it, modifier = Modifier.padding(top = 10.dp), color = StColors.TealLight) }
        // Shown once the remaining count reaches zero or below, the same condition that disables
        // the button.
        if (data.broadcastLeft <= 0) Text(L.t("Je hebt het maximum voor vandaag bereikt. Morgen kan het weer."), modifier = Modifier.padding(top = 10.dp), color = StColors.Muted)
    }
}
