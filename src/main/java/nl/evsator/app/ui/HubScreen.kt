/*
 * Shows the studio hub for logged-in station owners and deejays, and login and signup for anyone
 * who is neither. HubScreen wraps StudioHubContent in the app backdrop. MyScreen maps its own
 * callbacks onto StudioHubScreen. StudioHubScreen collects account, owner, deejay, station and
 * camera state, then builds one LazyColumn whose sections depend on who is logged in. Its
 * remembered UI state is shared with the list items and the login dialog.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.cam.CamEngine
import nl.evsator.app.i18n.L

/** Route "hub": the studio hub on the app backdrop. */
@Composable
fun HubScreen(vm: MainViewModel, openStation: (Int) -> Unit, nav: NavHostController, openCam: (Boolean, Int) -> Unit) {
    // StudioHubContent returns a callable that is invoked at once inside the backdrop.
    AppBackdrop(vm) { StudioHubContent(vm, openStation, nav, openCam)() }
}

/** The backdrop route's name for the same hub; manage opens the station's page in the web studio. */
@Composable
fun MyScreen(
    vm: MainViewModel,
    onOpenStation: (Int) -> Unit,
    onOpenRequests: (Int, String) -> Unit,
    onOpenStudio: (String, String) -> Unit,
    onCreateStation: (Boolean, Int?) -> Unit,
    onOpenAppStats: () -> Unit,
    onOpenOwnerStats: (Int, String) -> Unit,
    onOpenHub: () -> Unit,
) {
    StudioHubScreen(
        vm = vm,
        onOpenStation = onOpenStation,
        onOpenRequests = onOpenRequests,
        onOpenStudio = onOpenStudio,
        onOpenCam = { dj, id -> onCreateStation(dj, id) },
        onOpenAppStats = onOpenAppStats,
        onOpenOwnerStats = onOpenOwnerStats,
        onOpenManage = { id, name -> onOpenStudio("${vm.api.baseUrl}/manage/edit?id=$id", name) },
    )
}

/**
 * The studio hub: the owner's and the deejay's header, quick tiles, summed figures, station cards
 * and the menu (behind "Meer"); without a login the owner/deejay login and station signup.
 * Owner and deejay data refresh every 30 seconds.
 */
@Composable
fun StudioHubScreen(
    vm: MainViewModel,
    onOpenStation: (Int) -> Unit,
    onOpenRequests: (Int, String) -> Unit,
    onOpenStudio: (String, String) -> Unit,
    onOpenCam: (Boolean, Int) -> Unit,
    onOpenAppStats: () -> Unit,
    onOpenOwnerStats: (Int, String) -> Unit,
    onOpenManage: (Int, String) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val account = vm.account.collectAsStateWithLifecycle()
    val owner = vm.owner.collectAsStateWithLifecycle()
    val dj = vm.djData.collectAsStateWithLifecycle()
    val stations = vm.stations.collectAsStateWithLifecycle()
    val meLive = CamEngine.state.collectAsStateWithLifecycle()
    // loginKind, moreOpen and openCards live only while this screen is composed. They are passed
    // by reference to the items and the login dialog, which read and change them.
    val loginKind = remember { mutableStateOf("") }
    val moreOpen = remember { mutableStateOf(false) }
    val openCards = remember { mutableStateOf(setOf<Int>()) }
    val rqAlerts = remember { mutableStateOf(RequestAlerts.enabled(ctx)) }
    // The starting value is read once, on first composition. The toggle flips the local value
    // first and then stores that same value, so the switch and the stored setting stay equal.
    val toggleRqAlerts = { rqAlerts.value = !rqAlerts.value; RequestAlerts.setEnabled(ctx, rqAlerts.value) }
    // The refresh loop starts once and is cancelled when the screen leaves composition.
    LaunchedEffect(Unit) { accountRefreshLoop(vm, account) }

    val base = vm.api.baseUrl
    // Broadcasting goes through the Chrome handoff, so the browser is logged in too.
    val goLive: (String) -> Unit = { path -> scope.launch { GoLiveInChromeAction(vm, ctx, path)() } }
    val user = account.value.user
    val djInfo = account.value.dj
    val isLive = meLive.value.phase == CamEngine.Phase.LIVE
    // Maps station ids to the stations whose camera is live. associateBy keeps the last station
    // for a repeated id.
    val camById = stations.value.all.filter { it.camLive }.associateBy { it.id }

    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Login and signup show only when neither an owner nor a deejay is logged in. Otherwise
        // the header takes their place.
        if (user == null && djInfo == null) {
            item { AccountLoginItem(loginKind) }
            item { with(StationSignupItem(vm)) { invoke() } }
        } else {
            item { with(AccountHeaderItem(user, djInfo)) { invoke() } }
        }
        if (user != null) {
            val data = owner.value.data
            // The owner section shows the data when present, else the error, else a spinner.
            when {
                data != null -> {
                    item {
                        // A missing id becomes 0 here. The tile's request count is the sum over
                        // all streams: for example, 2, 0 and 5 open requests give 7.
                        with(AccountQuickTilesItem(isLive, { asDj, id -> onOpenCam(asDj, id ?: 0) }, data.streams.sumOf { it.requestsOpen },
                            data, onOpenRequests, onOpenOwnerStats, moreOpen, meLive)) { invoke() }
                    }
                    if (moreOpen.value) item {
                        AccountTabItem(data, onOpenStudio, base, toggleRqAlerts, vm, onOpenAppStats, djInfo, onOpenManage,
                            rqAlerts, account, loginKind)
                    }
                    item { AccountStatsItem(data)() }
                    item {
                        Text(L.t("Je stations · tik om te openen"), color = StColors.muted, style = MaterialTheme.typography.labelLarge,
                            modifier = Modifier.padding(start = 4.dp, top = 4.dp))
                    }
                    if (data.streams.isEmpty()) item { CenterMessage(L.t("Je hebt nog geen stations.")) }
                    val card = OwnerStreamItem(data.streams, data, openCards, camById, isLive, onOpenOwnerStats, onOpenManage,
                        onOpenCam, { st -> GoLiveAction(goLive, st)() }, onOpenRequests, onOpenStudio, base, ctx, vm, meLive)
                    // Keys are prefixed "own" and "dj" because one station can appear in both
                    // lists of this LazyColumn, and lazy keys must be unique.
                    items(data.streams.size, key = { "own" + data.streams[it].id }) { i -> card(this, i) }
                }
                owner.value.error != null -> item { with(AccountErrorItem(owner)) { invoke() } }
                else -> item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            }
        }
        if (djInfo != null) {
            item {
                // Here a missing id falls back to the deejay's own streamId.
                AccountQuickTiles(dj, { asDj, id -> onOpenCam(asDj, id ?: djInfo.streamId) }, goLive, onOpenRequests, user, moreOpen)
            }
            item { DjStudioLabel(djInfo, user) }
            val djData = dj.value.data
            // With neither data nor an error, the deejay section shows no cards and no spinner.
            when {
                djData != null -> {
                    val card = DjStreamItem(djData.streams, onOpenRequests)
                    items(djData.streams.size, key = { "dj" + djData.streams[it].id }) { i -> card(this, i) }
                }
                dj.value.error != null -> item { DjErrorItem(dj) }
            }
            // The deejay logout row shows when an owner is also logged in, or when the menu is
            // open.
            if (user != null || moreOpen.value) item {
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = cardColor()) {
                    MenuRow("🚪", L.t("Uitloggen als deejay")) { vm.logout("dj") }
                }
            }
        }
    }
    // The dialog is placed after the list, outside it, and is driven by the shared loginKind.
    MakerLoginDialog(vm, loginKind)
}
