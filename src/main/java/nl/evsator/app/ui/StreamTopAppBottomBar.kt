package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import nl.evsator.app.MainViewModel
import nl.evsator.app.StationsState
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.playback.PlayerState

/** Phone bottom bar: the mini player above the tab bar. */
@Composable
internal fun StreamTopAppBottomBar(
    isFullScreen: Boolean,
    model: MainViewModel,
    nav: NavHostController,
    player: PlayerState,
    stations: StationsState,
    nowPlaying: Map<Int, NowPlaying>,
    isTv: Boolean,
    displayTabs: List<Tab>,
    route: String?,
) {
    // Full-screen routes have no bar; on TV the rail in StreamTopAppNavContent takes its place.
    if (isFullScreen || isTv) return
    val backStack = nav.currentBackStackEntryAsState()
    val look = model.appConfig.collectAsStateWithLifecycle()
    Column {
        val id = player.stationId
        if (id != null) {
            MiniPlayer(
                state = player,
                station = stations.all.firstOrNull { it.id == id },
                // Read from player, stations and nowPlaying, so it follows them.
                subtitle = model.currentSong()?.text,
                onToggle = { model.player.togglePause() },
                onStop = { model.player.stop() },
                onOpen = { nav.navigate("player") { launchSingleTop = true } },
            )
        }
        NavigationBar(containerColor = if (look.value.navStyle == "accent") StColors.container else StColors.surface) {
            NavigationBarTabs(displayTabs, nav, backStack, look)
        }
    }
}
