/*
 * Hosts the app's root screen: a scaffold with a bottom bar and navigated content, fed by state
 * flows from MainViewModel. One-shot navigation requests are exposed by the view model as mutable
 * state values, and each is watched by its own effect. That effect clears the value before
 * navigating, so each request is acted on once. Remote config decides which tabs show and which
 * tab opens first, and a signed-in user or DJ also gets a Studio tab.
 */
package nl.evsator.app.ui

import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L
import nl.evsator.app.update.UpdateDialog

/**
 * The order here is the bar order. The last entry ("mine") has no config flag, so it is always the
 * last visible tab, and the Studio tab is inserted just before it.
 */
private val tabs = listOf(
    Tab("stations", L.t("Ontdek"), Icons.Filled.Explore),
    Tab("guide", L.t("Gids"), Icons.Filled.CalendarMonth),
    Tab("chart", L.t("Hitlijst"), Icons.Filled.QueueMusic),
    Tab("contest", L.t("Stemmen"), Icons.Filled.EmojiEvents),
    Tab("mine", L.t("Mijn"), Icons.Filled.Person),
)

@Composable
fun StreamTopApp(model: MainViewModel = viewModel()) {
    val nav = rememberNavController()
    val snack = remember { SnackbarHostState() }
    val player by model.player.state.collectAsStateWithLifecycle()
    val stations by model.stations.collectAsStateWithLifecycle()
    val nowPlaying by model.nowPlaying.collectAsStateWithLifecycle()

    val backEntry = nav.currentBackStackEntryAsState()
    val route = backEntry.value?.destination?.route
    // Matches on route patterns, so every parameterised route counts. For example, "camwatch/7"
    // and "cam?dj=..." both match the "cam" prefix, and "studio?url=..." matches the "studio"
    // prefix.
    val isFullScreen = route == "player" || route?.startsWith("studio") == true || route?.startsWith("cam") == true || route == "appstats" || route == "applook" || route == "admindash" || route?.startsWith("ownerstats") == true || route?.startsWith("manage") == true

    // Runs for as long as this composable stays in composition, showing each message in turn.
    LaunchedEffect(Unit) { model.messages.collect { snack.showSnackbar(it) } }

    val lifecycleOwner = LocalLifecycleOwner.current
    // collectLifecycleFlows is started each time the owner reaches STARTED and is cancelled when
    // the owner drops below it.
    LaunchedEffect(lifecycleOwner, model) { 
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) { model.collectLifecycleFlows() }
    }
    
    // Navigate to a requested station.
    val openStation: (Int) -> Unit = remember(nav) { { id -> nav.navigate("station/$id") { launchSingleTop = true } } }
    val requestedStation by model.openStationRequest.collectAsStateWithLifecycle()
    // Keyed on route being non-null, so a request that arrives before the nav graph has a current
    // destination waits until one exists. Clearing the value first keeps a recomposition from
    // navigating twice.
    LaunchedEffect(requestedStation, route != null) {
        val req = requestedStation
        if (req != null && route != null) {
            model.openStationRequest.value = null
            openStation(req)
        }
    }

    val openPlayer: () -> Unit = remember(nav) { { nav.navigate("player") { launchSingleTop = true } } }
    
    // Cam lobby navigation
    val openCam: (dj: Boolean, stationId: Int?) -> Unit = remember(nav) { { dj, stationId -> nav.navigate("cam?dj=$dj&id=${stationId ?: 0}") { launchSingleTop = true } } }
    
    // Requests list navigation
    val openReq by model.openRequestsRequest.collectAsStateWithLifecycle()
    // The name is Uri-encoded so spaces, '&' or '?' in it cannot split the query string.
    LaunchedEffect(openReq, route != null) { val r = openReq; if (r != null && route != null) { model.openRequestsRequest.value = null; nav.navigate("requests/${r.first}?name=${Uri.encode(r.second)}") { launchSingleTop = true } } }
    // Open the manage screen on the message-bar tab.
    val openMb by model.openMsgbarRequest.collectAsStateWithLifecycle()
    // Same pattern as the requests effect, with a fixed tab argument appended to the manage route.
    LaunchedEffect(openMb, route != null) { val m = openMb; if (m != null && route != null) { model.openMsgbarRequest.value = null; nav.navigate("manage/${m.first}?name=${Uri.encode(m.second)}&tab=5") { launchSingleTop = true } } }
    // Open a web page in the studio screen.
    val openWeb by model.openWebRequest.collectAsStateWithLifecycle()
    // Unlike the station and requests effects, this one is not gated on route, so it navigates as
    // soon as a value appears.
    LaunchedEffect(openWeb) { val w = openWeb; if (w != null) { model.openWebRequest.value = null; nav.navigate("studio?url=${Uri.encode(w.first)}&title=${Uri.encode(w.second)}") { launchSingleTop = true } } }
    // Signup request.
    val openSignup by model.openSignup.collectAsStateWithLifecycle()
    LaunchedEffect(openSignup) { if (openSignup) { model.openSignup.value = false; nav.navigate("signup") { launchSingleTop = true } } }
    // Cam live view.
    val camWatch by model.openCamWatch.collectAsStateWithLifecycle()
    LaunchedEffect(camWatch, route != null) { val w = camWatch; if (w != null && route != null) { model.openCamWatch.value = null; nav.navigate("camwatch/$w") { launchSingleTop = true } } }
    // App colors.
    val openLook by model.openAppLookRequest.collectAsStateWithLifecycle()
    LaunchedEffect(openLook) { if (openLook) { model.openAppLookRequest.value = false; nav.navigate("applook") { launchSingleTop = true } } }
    // Admin dashboard.
    val openDash by model.openAdminDashRequest.collectAsStateWithLifecycle()
    LaunchedEffect(openDash) { if (openDash) { model.openAdminDashRequest.value = false; nav.navigate("admindash") { launchSingleTop = true } } }
    
    val openCamReq by model.openCamRequest.collectAsStateWithLifecycle()
    // The request is consumed even when navigation is skipped because a cam route is already
    // showing. The dj flag is true only for a DJ session with no user, and the station id is
    // always passed as null.
    LaunchedEffect(openCamReq, route != null) { if (openCamReq && route != null) { model.openCamRequest.value = false; if (route?.startsWith("cam") != true) { val a = model.account.value; openCam(a.user == null && a.dj != null, null) } } }

    val context = LocalContext.current
    // Computed once per composition lifetime from the context.
    val isTv = remember { nl.evsator.app.ui.isTv(context) }

    val acct by model.account.collectAsStateWithLifecycle()
    val config by model.appConfig.collectAsStateWithLifecycle()
    LaunchedEffect(config) { AppLook.apply(config) }
    // contest, guide and chart can each be hidden by config, while stations and mine are always
    // kept.
    val visibleTabs = tabs.filter { when (it.route) { "contest" -> config.tabContest; "guide" -> config.tabGuide; "chart" -> config.tabChart; else -> true } }
    // Saved across recreation so the start-tab redirect happens at most once, even after a
    // rotation.
    var startResolved by rememberSaveable { mutableStateOf(false) }
    // Waits until the first visible route is "stations" before redirecting. The redirect happens
    // only when the configured start tab is guide or chart and that tab is enabled; any other
    // value stays on stations.
    LaunchedEffect(config.startTab, route) {
        if (!startResolved && route == "stations") {
            startResolved = true
            val st = config.startTab
            if ((st == "guide" && config.tabGuide) || (st == "chart" && config.tabChart)) nav.navigate(st) { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true }
        }
    }
    // For example, with all tabs enabled and a signed-in DJ, the order becomes stations, guide,
    // chart, contest, hub, mine. With no account, the hub tab is not added.
    val displayTabs = if (acct.user != null || acct.dj != null) visibleTabs.dropLast(1) + Tab("hub", L.t("Studio"), Icons.Filled.Mic) + visibleTabs.last() else visibleTabs

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Scaffold(
            bottomBar = { StreamTopAppBottomBar(isFullScreen, model, nav, player, stations, nowPlaying, isTv, displayTabs, route) },
        snackbarHost = { SnackbarHost(snack) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { pad ->
        StreamTopAppContent(
            model = model,
            nav = nav,
            pad = pad,
            openStation = openStation,
            openPlayer = openPlayer,
            openCam = openCam,
            displayTabs = displayTabs,
            route = route,
            isFullScreen = isFullScreen,
            isTv = isTv,
        )
    }
        // Drawn inside the Box after the Scaffold, so on TV it is layered above the whole screen.
        if (isTv) TvScreenSaver(model)
    }
    // App-update prompt.
    UpdateDialog()
}
