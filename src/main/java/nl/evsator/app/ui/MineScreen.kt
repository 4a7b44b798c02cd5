/*
 * Builds the "Mijn" tab: a header with the listener-account button, a scrollable row of tabs, the
 * selected tab's content and the listener login and manage dialogs. MineScreen owns the selected
 * tab index and the dialog flags and passes them down, so the account menu can switch tabs and
 * open dialogs. Each tab collects the flows it needs, with lifecycle awareness, and renders a
 * LazyColumn. Many rows come from item-content helpers that return lambdas invoked with the item's
 * scope. The request-alert flag lives here and is shared by the account and settings tabs so both
 * show the same value.
 */
package nl.evsator.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.text.format.Formatter
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.data.Badges
import nl.evsator.app.data.Extras
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.i18n.L
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Tab "Mijn": laatst geluisterd, wekker, gehoorde nummers, badges, favorieten, account en
 * instellingen. Rechtsboven het luisteraarsaccount (inloggen met een code, of het menu).
 */
@Composable
fun MineScreen(vm: MainViewModel, onOpen: (Int) -> Unit, nav: NavHostController, onOpenCam: (Boolean, Int) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Tab numbers are also set by the listener menu (DropdownMenuEntries: 0, 2, 4 and 6).
    val tab = remember { mutableIntStateOf(0) }
    // Kept as a State and read through .value, because it is also passed whole to the menu
    // entries.
    val lst = ListenerAccount.state.collectAsStateWithLifecycle()
    val lstMenu = remember { mutableStateOf(false) }
    val lstManage = remember { mutableStateOf(false) }
    val lstLogin = remember { mutableStateOf(false) }
    // Read from RequestAlerts once, on first composition; after that toggleRqAlerts keeps the
    // screen and the stored setting in step.
    val rqAlerts = remember { mutableStateOf(RequestAlerts.enabled(ctx)) }
    // The local state flips first, and that new value is what gets stored.
    val toggleRqAlerts = { rqAlerts.value = !rqAlerts.value; RequestAlerts.setEnabled(ctx, rqAlerts.value) }
    // Rebuilt on each recomposition, so the labels follow the current language; their order must
    // match the indexes in the when below.
    val tabs = listOf(
        L.t("Laatst geluisterd"), L.t("Wekker"), L.t("Gehoord"), L.t("Badges"),
        L.t("Favorieten"), L.t("Account"), L.t("Instellingen"),
    )

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp, top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(L.t("Mijn EvsaTor"), Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
            Box {
                // A logged-in listener gets the menu, anyone else the login dialog.
                TextButton(onClick = { if (lst.value.loggedIn) lstMenu.value = true else lstLogin.value = true }) {
                    // The label falls back from name to e-mail to "Inloggen".
                    Text(lst.value.name ?: lst.value.email ?: L.t("Inloggen"))
                }
                DropdownMenu(expanded = lstMenu.value, onDismissRequest = { lstMenu.value = false }) {
                    // The menu gets the tab state and the manage flag, so its entries can jump to
                    // a tab or open the manage dialog.
                    DropdownMenuEntries(tab, scope, ctx, vm, lst, lstMenu, lstManage)
                }
            }
        }
        ScrollableTabRow(selectedTabIndex = tab.intValue, containerColor = Color.Transparent, edgePadding = 12.dp) {
            tabs.forEachIndexed { i, t ->
                Tab(selected = tab.intValue == i, onClick = { tab.intValue = i }, text = { Text(t) })
            }
        }
        // Index 6, or any unexpected value, shows Settings.
        when (tab.intValue) {
            0 -> RecentTab(vm, onOpen)
            1 -> AlarmTab(vm)
            2 -> HistoryTab(vm)
            3 -> BadgesTab()
            4 -> FavoritesTab(vm, onOpen)
            5 -> AccountTab(vm, nav, onOpenCam, rqAlerts, toggleRqAlerts, lst.value, lstLogin, lstManage)
            else -> SettingsTab(vm, rqAlerts, toggleRqAlerts)
        }
    }

    // Both dialogs sit outside the Column and close by clearing their own flag.
    if (lstLogin.value) ListenerLoginDialog { lstLogin.value = false }
    // The dialog gets the account state as it is at this recomposition.
    if (lstManage.value) ListenerManageDialog(lst.value) { lstManage.value = false }
}

@Composable
private fun RecentTab(vm: MainViewModel, onOpen: (Int) -> Unit) {
    val stations by vm.stations.collectAsStateWithLifecycle()
    val recent by vm.recent.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    val player by vm.player.state.collectAsStateWithLifecycle()
    // Recent ids are looked up in the full station list. Ids with no matching station are dropped,
    // and the order follows recent, not the station list.
    val list = recent.mapNotNull { id -> stations.all.firstOrNull { it.id == id } }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // Items are keyed by station id. A row counts as playing only for the player's current
        // station while isPlaying is true; the second flag marks it as current even when paused.
        items(list, key = { it.id }) { s ->
            StationRow(
                s,
                player.stationId == s.id && player.isPlaying,
                player.stationId == s.id,
                s.isOnline,
                s.id in favorites,
                { onOpen(s.id) },
                { vm.playOrToggle(s) },
                { vm.toggleFavorite(s.id) },
            )
        }
    }
}

@Composable
private fun FavoritesTab(vm: MainViewModel, onOpen: (Int) -> Unit) {
    val stations by vm.stations.collectAsStateWithLifecycle()
    val favorites by vm.favorites.collectAsStateWithLifecycle()
    // Kept as a State rather than delegated, so the item content can read the latest player state
    // itself.
    val player = vm.player.state.collectAsStateWithLifecycle()
    val favStations = stations.all.filter { it.id in favorites }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
        // With no favourites only the hint is shown, and no header.
        if (favStations.isEmpty()) {
            item { CenterMessage(L.t("Nog geen favorieten. Tik op het hartje bij een station om het hier te bewaren.")) }
        } else {
            // The header lambda is called with this item's LazyItemScope as receiver.
            item { FavoritesTabHeader(favStations)(this) }
            // Built once per composition of the list and shared by every row; each row calls it
            // with its own scope and index.
            val content = FavoritesItemContent(favStations, onOpen, vm, player)
            items(favStations.size, key = { favStations[it].id }) { i -> content(this, i) }
        }
    }
}

@Composable
private fun HistoryTab(vm: MainViewModel) {
    val ctx = LocalContext.current
    val history by vm.history.collectAsStateWithLifecycle()
    val saved by vm.saved.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    val onlySaved = remember { mutableStateOf(false) }
    val confirmClear = remember { mutableStateOf(false) }
    // The time format follows the device locale, while the day format below uses the app's chosen
    // language, so weekday and month names match the rest of the app.
    val timeFmt = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val dayFmt = remember { SimpleDateFormat("EEEE d MMMM", Locale(L.lang)) }
    // A set of lowercased texts of saved songs, rebuilt on each recomposition and handed to every
    // row.
    val savedTexts = saved.map { it.text.lowercase() }.toSet()
    // The chip choice switches between the saved list and the full history.
    val list = if (onlySaved.value) saved else history

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
        item {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                StChip(L.t("Alles"), !onlySaved.value) { onlySaved.value = false }
                StChip(L.t("★ Bewaard ({0})", saved.size), onlySaved.value) { onlySaved.value = true }
            }
        }
        // The notice that history is off appears only in the "Alles" view.
        if (!onlySaved.value && !settings.keepHistory) item {
            Text(L.t("Gehoorde nummers bijhouden staat uit (zie Instellingen)."), Modifier.padding(horizontal = 16.dp),
                color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        if (list.isEmpty()) {
            item {
                CenterMessage(if (onlySaved.value) L.t("Tik op ☆ bij een nummer (hier of in de speler) om het te bewaren.")
                    else L.t("Nummers die je hoort terwijl de app open is, verschijnen hier."))
            }
        } else {
            // The header helper gets the current list and the confirmClear flag, so it can ask for
            // the clear dialog below.
            item { HistoryHeaderItem(list, onlySaved, confirmClear)(this) }
            // lastDay is a plain local of this list-building pass. A header is inserted whenever a
            // song's day label differs from the previous song's, so a day gets a single header
            // only when its songs are adjacent in the list.
            var lastDay = ""
            list.forEach { song ->
                val day = historyDay(song.at, dayFmt)
                if (day != lastDay) { lastDay = day; item { HistoryDayHeader(day)(this) } }
                item { HistoryTabItem(song, savedTexts, ctx, vm, timeFmt) }
            }
        }
    }

    // The history is cleared only from the confirm button; dismissing just hides the dialog.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text(L.t("Gehoorde nummers wissen?")) },
            text = { Text(L.t("De lijst wordt van dit toestel verwijderd.")) },
            confirmButton = { TextButton(onClick = { vm.clearHistory(); confirmClear.value = false }) { Text(L.t("Wissen")) } },
            dismissButton = { TextButton(onClick = { confirmClear.value = false }) { Text(L.t("Annuleren")) } },
        )
    }
}

/** Dagkop voor een tijdstip in ms: Vandaag, Gisteren of de datum. */
private fun historyDay(at: Long, fmt: SimpleDateFormat): String {
    // Uses the default calendar, so midnight is in the device's time zone.
    fun midnight(t: Long) = Calendar.getInstance().apply {
        timeInMillis = t
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis
    // The gap between the two midnights is divided by a day in ms and rounded, so a 23- or 25-hour
    // day at a clock change still counts as one: 23/24 = 0.958 rounds to 1. A song at 23:50 heard
    // at 00:10 shows "Gisteren". Other gaps, negative ones included, show the formatted date with
    // a capital first letter.
    return when (Math.round((midnight(System.currentTimeMillis()) - midnight(at)) / 86_400_000.0).toInt()) {
        0 -> L.t("Vandaag")
        1 -> L.t("Gisteren")
        else -> fmt.format(Date(at)).replaceFirstChar { it.uppercase() }
    }
}

@Composable
private fun BadgesTab() {
    val ctx = LocalContext.current
    // Keyed on Unit, so the badges load once each time this tab enters composition.
    LaunchedEffect(Unit) { Badges.load(ctx) }
    val state by Badges.state.collectAsStateWithLifecycle()
    // Badges are paired two per row; an odd count leaves one badge in the last row.
    val rows = state.badges.chunked(2)
    val content = BadgesTabItemContent(rows)
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item {
            Column {
                Text(L.t("🔥 Mijn badges"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // Earned badges are counted against all badges in the current state.
                Text(L.t("{0} van {1} badges verdiend", state.badges.count { it.earned }, state.badges.size),
                    color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        // One item per pair of badges, not per badge.
        items(rows.size) { i -> content(this, i) }
    }
}

@Composable
private fun AccountTab(
    vm: MainViewModel,
    nav: NavHostController,
    onOpenCam: (Boolean, Int) -> Unit,
    rqAlerts: MutableState<Boolean>,
    toggleRqAlerts: () -> Unit,
    lst: ListenerAccount.State,
    lstLogin: MutableState<Boolean>,
    lstManage: MutableState<Boolean>,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = vm.account.collectAsStateWithLifecycle()
    val owner = vm.owner.collectAsStateWithLifecycle()
    val dj = vm.djData.collectAsStateWithLifecycle()
    // Shared with the owner items and the login item below, and read by MakerLoginDialog at the
    // end, which opens when a value is set.
    val loginKind = remember { mutableStateOf("") }
    val moreOpen = remember { mutableStateOf(false) }
    // The refresh loop runs while this tab is composed and is cancelled when it leaves.
    LaunchedEffect(Unit) { accountRefreshLoop(vm, account) }

    // URL and title are encoded because they are put into a route query, where characters such as
    // & or = in them would otherwise break the route.
    val onOpenStudio = { url: String, title: String -> nav.navigate("studio?url=${Uri.encode(url)}&title=${Uri.encode(title)}") }
    val onOpenRequests = { sid: Int, name: String -> nav.navigate("requests/$sid?name=${Uri.encode(name)}") }
    val user = account.value.user
    val djInfo = account.value.dj

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Luisteraarsaccount
        item {
            // The listener-account card comes first, whatever maker login is active.
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = cardColor()) {
                Column(Modifier.padding(14.dp)) {
                    Text(L.t("Je luisteraarsaccount"), fontWeight = FontWeight.Bold)
                    if (lst.loggedIn) {
                        Text(lst.email ?: "", color = StColors.muted, style = MaterialTheme.typography.bodySmall)
                        Row {
                            // Saving runs in this tab's scope through pushAndToast.
                            TextButton(onClick = { scope.launch { pushAndToast(ctx, vm) } }) { Text(L.t("💾 Nu bewaren")) }
                            TextButton(onClick = { lstManage.value = true }) { Text(L.t("✏ Naam en account beheren")) }
                        }
                    } else {
                        Text(L.t("Maak gratis een luisteraarsaccount: je favorieten, badges en wekker gaan dan mee naar een nieuwe telefoon en staan ook op de website. Geen wachtwoord nodig, je krijgt een code per e-mail."),
                            color = StColors.muted, style = MaterialTheme.typography.bodySmall)
                        TextButton(onClick = { lstLogin.value = true }) { Text(L.t("Inloggen of account maken")) }
                    }
                }
            }
        }
        // Stationseigenaar en/of deejay
        if (user != null || djInfo != null) item { with(AccountHeaderItem(user, djInfo)) { invoke() } }
        // A deejay gets quick tiles. A null id from the tiles is passed to onOpenCam as 0, and
        // going live opens the studio with the base URL plus the given path.
        if (djInfo != null) item {
            AccountQuickTiles(
                dj = dj,
                onOpenCam = { asDj, id -> onOpenCam(asDj, id ?: 0) },
                goLive = { path -> onOpenStudio(vm.api.baseUrl + path, L.t("Uitzenden")) },
                onOpenRequests = onOpenRequests,
                user = user,
                moreOpen = moreOpen,
            )
        }
        // For an owner, stats and tools appear once data has loaded, the error item appears if
        // there is an error, and nothing appears while neither is set.
        if (user != null) {
            val data = owner.value.data
            when {
                data != null -> {
                    item { AccountStatsItem(data)() }
                    item {
                        AccountTabItem(
                            data, onOpenStudio, vm.api.baseUrl, toggleRqAlerts, vm,
                            { nav.navigate("appstats") }, djInfo,
                            { id, name -> nav.navigate("manage/$id?name=${Uri.encode(name)}") },
                            rqAlerts, account, loginKind,
                        )
                    }
                }
                owner.value.error != null -> item { with(AccountErrorItem(owner)) { invoke() } }
            }
        }
        // The deejay logout row shows when an owner is also logged in, or for a deejay alone once
        // "more" has been expanded.
        if (djInfo != null && (user != null || moreOpen.value)) item {
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = cardColor()) {
                MenuRow("🚪", L.t("Uitloggen als deejay")) { vm.logout("dj") }
            }
        }
        // The maker login and station signup items appear only when neither an owner nor a deejay
        // is logged in.
        if (user == null && djInfo == null) item { AccountLoginItem(loginKind) }
        if (user == null && djInfo == null) item { with(StationSignupItem(vm)) { invoke() } }
    }
    // Always composed; it draws nothing until loginKind becomes "user" or "dj".
    MakerLoginDialog(vm, loginKind)
}

@Composable
private fun SettingsTab(vm: MainViewModel, rqAlerts: MutableState<Boolean>, toggleRqAlerts: () -> Unit) {
    val ctx = LocalContext.current
    // Can be null, in which case picking a language does nothing, because L.set needs the
    // activity.
    val activity = LocalActivity.current
    val settings = vm.settings.collectAsStateWithLifecycle()
    val wifiOnly by Extras.wifiOnly.collectAsStateWithLifecycle()
    val dataWarn by Extras.dataWarn.collectAsStateWithLifecycle()
    val lowData by Extras.lowData.collectAsStateWithLifecycle()
    val btAuto by Extras.btAuto.collectAsStateWithLifecycle()
    val sound by Extras.sound.collectAsStateWithLifecycle()
    val fontScale by Extras.fontScale.collectAsStateWithLifecycle()
    val usage by Extras.usage.collectAsStateWithLifecycle()
    // The result callback is empty; whether the permission row appears is decided by the check
    // when the list is composed.
    val notifPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        item { AutoplaySettingRow(vm, settings) }
        item { AutoplaySettingItem(ctx)(this) }
        item { HapticsSettingItem(ctx) }
        item { GridViewSettingItem(vm, settings) }
        item { KeepHistorySettingItem(vm, settings) }
        item { LiveAlertsSettingItem(vm, settings) }
        item { CamAlertsSettingItem(ctx) }
        item { GzAlertsSettingItem(ctx) }
        item { TvSaverSettingItem(ctx) }
        item {
            // The label is built from the shared flag, so it always states the current setting.
            MenuRow("🔔", if (rqAlerts.value) L.t("Melding bij nieuwe verzoekjes: AAN") else L.t("Melding bij nieuwe verzoekjes: UIT")) { toggleRqAlerts() }
        }
        item {
            SettingRow(L.t("Alleen luisteren via wifi"), L.t("Databesparing: de radio speelt niet via mobiele data."), wifiOnly) { Extras.setWifiOnly(it) }
        }
        item {
            SettingRow(L.t("Melding bij mobiele data"), L.t("Laat zien hoeveel MB per uur je ongeveer verbruikt."), dataWarn) { Extras.setDataWarn(it) }
        }
        item {
            SettingRow(L.t("Datazuinig op mobiele data"), L.t("Gebruikt de zuinige stream van een station als het die heeft (minder MB, iets minder geluidskwaliteit)."), lowData) { Extras.setLowData(it) }
        }
        item {
            // usage.first is the mobile byte count and usage.second the wifi byte count, both
            // shown as short file sizes.
            Text(L.t("Verbruik deze maand: {0} mobiel · {1} wifi", Formatter.formatShortFileSize(ctx, usage.first), Formatter.formatShortFileSize(ctx, usage.second)), color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        item {
            SettingRow(L.t("Auto / Bluetooth"), L.t("Verder luisteren zodra je telefoon met de auto of een Bluetooth-speaker verbindt."), btAuto) { Extras.setBtAuto(it) }
        }
        item {
            ChoiceRow(L.t("🎚️ Klankkleur"), listOf("normal" to L.t("Normaal"), "bass" to L.t("Extra bass"), "vocal" to L.t("Stem helder")), sound) { Extras.setSound(it) }
        }
        item {
            // The chip matching fontScale is picked by exact float equality, so a stored scale
            // outside these four values lights no chip.
            ChoiceRow(L.t("Tekstgrootte"), listOf(0.9f to L.t("Klein"), 1f to L.t("Normaal"), 1.15f to L.t("Groot"), 1.3f to L.t("Extra groot")), fontScale) { Extras.setFontScale(it) }
        }
        item {
            // "auto" comes first, followed by every pair in L.LANGS; the chip matching L.choice is
            // shown as on.
            ChoiceRow(L.t("Taal"), listOf("auto" to L.t("Automatisch (taal van je telefoon)")) + L.LANGS.toList(), L.choice) { code ->
                activity?.let { L.set(it, code) }
            }
        }
        item { AccentRow(vm, settings) }
        // Runtime notification permission exists only from API 33, so the row never shows on older
        // versions or once the permission is granted.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            item { NotifPermissionRow(notifPerm) }
        }
        item { SettingsTabCardItem(ctx, vm)(this) }
    }
}

/** Titel met een rij keuzechips; de chip met [current] staat aan. */
@Composable
private fun <T> ChoiceRow(title: String, options: List<Pair<T, String>>, current: T, onPick: (T) -> Unit) {
    // Generic over the option value; a current value equal to none of the options leaves every
    // chip off.
    Column(Modifier.padding(vertical = 6.dp)) {
        Text(title, fontWeight = FontWeight.SemiBold)
        // Scrolls sideways, so long option lists stay on one line.
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            options.forEach { (value, label) -> StChip(label, value == current) { onPick(value) } }
        }
    }
}

/** Inloggen als luisteraar: e-mail → code → ingelogd. */
@Composable
private fun ListenerLoginDialog(onClose: () -> Unit) {
    // Step 1 asks for an e-mail and step 2 for the code; LoginDialogContent drives the confirm
    // button and moves between steps. In step 2 the dismiss button goes back to step 1 and keeps
    // the typed e-mail, while an outside tap closes the dialog.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    val step = remember { mutableStateOf(1) }
    val err = remember { mutableStateOf<String?>(null) }
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L.t("Inloggen als luisteraar")) },
        text = {
            Column {
                if (step.value == 1) {
                    Text(L.t("We sturen een code van 6 cijfers naar je e-mail."), style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(email.value, { email.value = it }, label = { Text(L.t("E-mailadres")) }, singleLine = true)
                } else {
                    // Repeats the entered address so a typo is visible before the user waits for
                    // the code.
                    Text(L.t("Code gestuurd naar {0}. Kijk ook even in je spam.", email.value), style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(code.value, { code.value = it }, label = { Text(L.t("Code")) }, singleLine = true)
                }
                // One error line serves both steps.
                err.value?.let { Text(it, color = StColors.down, style = MaterialTheme.typography.bodySmall) }
            }
        },
        confirmButton = { LoginDialogContent(scope, ctx, onClose, busy, step, err, email, code) },
        dismissButton = { TextButton(onClick = { if (step.value == 2) step.value = 1 else onClose() }) { LoginDialogAltLabel(step) } },
    )
}

/** Luisteraarsaccount beheren: naam, nu bewaren, uitloggen, verwijderen. */
@Composable
private fun ListenerManageDialog(lst: ListenerAccount.State, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Filled from the account name only on first composition; later changes to lst do not
    // overwrite what the user typed.
    val name = remember { mutableStateOf(lst.name ?: "") }
    val msg = remember { mutableStateOf("") }
    val confirmDelete = remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(L.t("Je luisteraarsaccount")) },
        text = {
            Column {
                Text(lst.email ?: "", color = StColors.muted, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(name.value, { name.value = it }, label = { Text(L.t("Je naam (ook in de live-chat)")) }, singleLine = true)
                // Each helper builds an action that is invoked at once inside a coroutine in the
                // dialog's scope, with its outcome reported through msg.
                TextButton(onClick = { scope.launch { ListenerManageRename(ctx, name, msg)() } }) { Text(L.t("Naam opslaan")) }
                TextButton(onClick = { scope.launch { ListenerManagePush(ctx, msg)() } }) { Text(L.t("💾 Nu bewaren")) }
                // Logout and delete receive onClose, so they can close the dialog themselves.
                TextButton(onClick = { scope.launch { ListenerManageLogout(ctx, onClose)() } }) { Text(L.t("Uitloggen")) }
                // Deleting takes two taps: the first only reveals the warning and the real delete
                // button.
                if (!confirmDelete.value) {
                    TextButton(onClick = { confirmDelete.value = true }) { Text(L.t("Account verwijderen"), color = StColors.down) }
                } else {
                    Text(L.t("Je account en de bewaarde gegevens worden verwijderd. Op deze telefoon blijft alles staan."), style = MaterialTheme.typography.bodySmall)
                    TextButton(onClick = { scope.launch { ListenerManageDelete(ctx, onClose)() } }) { Text(L.t("Ja, verwijderen"), color = StColors.down) }
                }
                // Feedback from rename and save appears here once msg is non-empty.
                if (msg.value.isNotEmpty()) Text(msg.value, color = StColors.tealLight, style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text(L.t("Sluiten")) } },
    )
}
