/*
 * Shows a live chat sheet for one station and picks the listener's top badge to show alongside it.
 * The sheet keeps its message list, the poll cursor, the moderation and on flags, and the draft
 * text in remembered state, and passes the state holders on to the content and menu helpers, which
 * can change them too. A coroutine polls the server every four seconds while the sheet is
 * composed, merging new messages and dropping removed ones.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Badges
import nl.evsator.app.data.StationChatItem

/** Het hoogste badge-icoon van de luisteraar. */
fun chatBadge(c: Context): String {
    // Order of preference; the first earned key in this list wins.
    val prio = listOf("month","world","week","loyal","voter","explorer","night","early")
    // Loads badges only when the cached state has none.
    if (Badges.state.value.badges.isEmpty()) Badges.load(c)
    // A badge counts as earned once have reaches need, e.g. have 3 and need 3.
    val earned = Badges.state.value.badges.filter { it.have >= it.need }
    // If two badges share a key, associateBy keeps the last one.
    val m = earned.associateBy { it.key }
    // If both week and night are earned, week's icon is returned; with no listed badge earned the
    // result is an empty string.
    return prio.asSequence().mapNotNull { m[it]?.icon }.firstOrNull() ?: ""
}

/** Live-chat per station. */
@Composable
fun StationChatSheet(vm: MainViewModel, stationId: Int, stationName: String, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = remember { ctx.getSharedPreferences("extras", Context.MODE_PRIVATE) }
    val sheet = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val scope = rememberCoroutineScope()
    val list = remember { mutableStateListOf<StationChatItem>() }
    // Held as a state object so the content lambda can read and update the same poll cursor.
    val lastState = remember { mutableStateOf(0L) }
    var last by lastState
    val onState = remember { mutableStateOf(true) }
    var on by onState
    val canModState = remember { mutableStateOf(false) }
    var canMod by canModState
    val textState = remember { mutableStateOf("") }
    val chatNameState = remember { mutableStateOf(prefs.getString("chat_name", "") ?: "") }
    var pendingDel by remember { mutableStateOf<String?>(null) }
    var showReg by remember { mutableStateOf(false) }
    val menuItemState = remember { mutableStateOf<StationChatItem?>(null) }
    var menuItem by menuItemState
    val errorState = remember { mutableStateOf<String?>(null) }
    val sendingState = remember { mutableStateOf(false) }
    val lazy = rememberLazyListState()
    // Computed once per composition, so a badge earned while the sheet is open does not change it.
    val badge = remember { chatBadge(ctx) }

    // Poll alleen terwijl het blad in compositie is.
    LaunchedEffect(stationId) {
        // Loops until the effect is cancelled, when the sheet leaves composition or stationId
        // changes.
        while (true) {
            val r = vm.api.stationChat(stationId, last)
            // A failed poll changes nothing and is retried after the delay.
            if (r.ok) {
                on = r.on; canMod = r.canModerate
                // Removals run before the merge.
                if (r.gone.isNotEmpty()) list.removeAll { it.id in r.gone }   // verwijderde berichten verdwijnen
                // Messages whose id is already in the list are skipped, so a repeated item is not
                // shown twice.
                val fresh = r.items.filter { f -> list.none { it.id == f.id } }
                // Keeps at most 150 messages by dropping the oldest: 148 held plus 5 fresh gives
                // 153, so three are removed from the front.
                if (fresh.isNotEmpty()) { list.addAll(fresh); while (list.size > 150) list.removeAt(0); lazy.animateScrollToItem(maxOf(list.size - 1, 0)) }
                // Taking the maximum keeps the cursor from moving backwards.
                last = maxOf(last, r.last)
            }
            delay(4000)
        }
    }

    ModalBottomSheet(onDismissRequest = onClose, sheetState = sheet, containerColor = StColors.surface) {
        // The builder returns a function that is called with the sheet's scope.
        StationChatSheetContent(
            stationName = stationName,
            listState = lazy,
            badge = badge,
            onState = onState,
            messages = list,
            canModState = canModState,
            menuForState = menuItemState,
            errorState = errorState,
            nameState = chatNameState,
            prefs = prefs,
            scope = scope,
            vm = vm,
            stationId = stationId,
            context = ctx,
            textState = textState,
            sendingState = sendingState,
            lastState = lastState,
        )(this)
    }

    // Beheer-menu voor het gekozen bericht.
    menuItem?.let { mi ->
        AlertDialog(
            onDismissRequest = { menuItem = null },
            title = { Text(mi.name) },
            text = { Text(mi.text) },
            confirmButton = { StationChatMenuButton(scope, vm, stationId, mi, menuItemState, list)() },
            dismissButton = {
                TextButton(onClick = { menuItem = null; scope.launch { hideStationChatMessage(vm, stationId, mi, list) } }) { with(StationChatRemoveOnlyText) { invoke() } }
            },
        )
    }
}
