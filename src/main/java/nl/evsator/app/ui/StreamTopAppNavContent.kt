/*
 * Builds the app's main content as a row. On TV, and only outside the player screen, a navigation
 * rail driven by the current back stack entry sits beside a NavHost that takes the remaining
 * width. The NavHost maps each route string to a destination and parses typed path and query
 * arguments. It hands the shared MainViewModel, the NavHostController and the open callbacks down
 * to the screens. The caller builds the class with its dependencies and invokes it with the
 * scaffold padding.
 */
package nl.evsator.app.ui

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.NavigationRail
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import nl.evsator.app.MainViewModel

// Layout (nav-rail en inhoud) + NavHost.
internal class StreamTopAppNavContent(
    private val tvMode: Boolean,
    private val onPlayerScreen: Boolean,
    private val nav: NavHostController,
    private val vm: MainViewModel,
    private val openStation: (Int) -> Unit,
    private val openPlayer: () -> Unit,
    private val openCam: (Boolean, Int) -> Unit,
    private val railTabs: List<Tab>,
    private val backStack: State<NavBackStackEntry?>,
) {
    /**
     * Draws the rail and the NavHost inside the given padding, so both keep clear of the insets of
     * the surrounding scaffold.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Row(Modifier.fillMaxSize().padding(padding), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The rail appears only when tvMode is true and onPlayerScreen is false; both are read
            // as passed in, so the rail changes only when the caller supplies new values.
            if (tvMode && !onPlayerScreen) NavigationRail(containerColor = StColors.surface) { NavRailContent(railTabs, nav, backStack) }
            // weight(1f) lets the host fill whatever width the rail leaves. Routes without their
            // own transitions fade in over 180 ms and out over 120 ms. The start route "stations"
            // must be one that stationsRoute registers.
            NavHost(nav, startDestination = "stations", modifier = Modifier.weight(1f).fillMaxHeight(),
                enterTransition = { fadeIn(tween(180)) }, exitTransition = { fadeOut(tween(120)) }) {
                // stationsRoute may hand over a null id, which is turned into 0 to match the
                // default id of the cam route.
                stationsRoute(vm, openStation, openPlayer) { dj, id -> openCam(dj, id ?: 0) }
                composable("guide") { GuideScreen(vm, openStation) }
                composable("chart") { ChartScreen(vm) }
                composable("contest") { ContestScreen(vm, openStation) }
                composable("hub") { HubScreen(vm, openStation, nav) { dj, id -> openCam(dj, id) } }
                // Only id is required. For example, "manage/5" resolves with name "" and tab 0,
                // while "manage/5?tab=2" opens tab 2.
                composable("manage/{id}?name={name}&tab={tab}",
                    listOf(navArgument("id") { type = NavType.IntType },
                           navArgument("name") { type = NavType.StringType; defaultValue = "" },
                           navArgument("tab") { type = NavType.IntType; defaultValue = 0 })) { ManageDestination(vm, nav)(this, it) }
                // Unlike the stations route, this callback passes id to openCam as given, with no
                // null mapping.
                composable("mine") { MineScreen(vm, openStation, nav) { dj, id -> openCam(dj, id) } }
                appStatsRoute(vm, nav)
                composable("applook") {
                    AppLookDestination(vm, nav)(this, it)
                }
                // The destination objects are built inside each route lambda and then invoked with
                // the animated scope and the back stack entry.
                composable("admindash") { AdminDashDestination(vm, nav, openStation)(this, it) }
                composable("signup") { SignupDestination(vm, nav)(this, it) }
                // camwatch has no default for id, so a route string must include it.
                composable("camwatch/{id}", listOf(navArgument("id") { type = NavType.IntType })) { CamWatchDestination(vm, nav)(this, it) }
                composable("ownerstats/{id}?name={name}",
                    listOf(navArgument("id") { type = NavType.IntType },
                           navArgument("name") { type = NavType.StringType; defaultValue = "" })) { OwnerStatsDestination(vm, nav)(this, it) }
                // Both query arguments are optional, so plain "cam" means dj=false and id=0.
                composable("cam?dj={dj}&id={id}",
                    listOf(navArgument("dj") { type = NavType.BoolType; defaultValue = false },
                           navArgument("id") { type = NavType.IntType; defaultValue = 0 })) { CamScreen(vm, nav) }
                // A bare "studio" gives an empty url and the title "Studio".
                composable("studio?url={url}&title={title}",
                    listOf(navArgument("url") { type = NavType.StringType; defaultValue = "" },
                           navArgument("title") { type = NavType.StringType; defaultValue = "Studio" })) { with(StudioDestination(vm, nav)) { invoke(it) } }
                composable("requests/{id}?name={name}",
                    listOf(navArgument("id") { type = NavType.IntType },
                           navArgument("name") { type = NavType.StringType; defaultValue = "" })) { with(RequestsDestination(vm, nav)) { invoke(it) } }
                // Volledig scherm speler: schuift van onderen in en weer naar beneden uit.
                composable(
                    "player",
                    enterTransition = { slideInVertically(tween(260)) { it } + fadeIn() },
                    exitTransition = { slideOutVertically(tween(220)) { it } + fadeOut() },
                    popExitTransition = { slideOutVertically(tween(220)) { it } + fadeOut() },
                ) { with(PlayerDestination(vm, nav, openStation)) { invoke(it) } }
                // The station id is a required path argument, typed as Int like the other id
                // arguments.
                composable("station/{id}", listOf(navArgument("id") { type = NavType.IntType })) { with(StationDetailDestination(vm, nav)) { invoke(it) } }
            }
        }
    }
}
