/*
 * Adds the "backdrop" destination, which renders MyScreen inside AppBackdrop and turns each of its
 * open-actions into a navigation call; the station and camera actions come from the caller.
 */
package nl.evsator.app.ui

import android.net.Uri
import androidx.compose.runtime.remember
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import nl.evsator.app.MainViewModel

internal fun NavGraphBuilder.backdropRoute(
    vm: MainViewModel,
    openStation: (Int) -> Unit,
    nav: NavHostController,
    openCam: (Boolean, Int?) -> Unit,
) {
    composable("backdrop") { entry ->
        AppBackdrop(vm) {
            // Uri.encode keeps names containing ?, & or / from breaking the route's path and
            // query; launchSingleTop stops a repeat tap from pushing a second copy.
            val onOpenRequests = remember(nav) {
                { sid: Int, name: String -> nav.navigate("requests/$sid?name=${Uri.encode(name)}") { launchSingleTop = true } }
            }
            val onOpenStudio = remember(nav) {
                { url: String, title: String -> nav.navigate("studio?url=${Uri.encode(url)}&title=${Uri.encode(title)}") { launchSingleTop = true } }
            }
            val onOpenAppStats = remember(nav) { { nav.navigate("appstats") { launchSingleTop = true } } }
            val onOpenOwnerStats = remember(nav) {
                { sid: Int, name: String -> nav.navigate("ownerstats/$sid?name=${Uri.encode(name)}") { launchSingleTop = true } }
            }
            // Hub is treated as a top-level tab: it pops back to the start destination while
            // saving state, then restores any saved hub stack, matching the rail's tab switching.
            val onOpenHub = remember(nav) { { nav.navigate("hub") { popUpTo(nav.graph.findStartDestination().id) { saveState = true }; launchSingleTop = true; restoreState = true } } }
            MyScreen(vm, onOpenStation = openStation, onOpenRequests = onOpenRequests, onOpenStudio = onOpenStudio, onCreateStation = openCam, onOpenAppStats = onOpenAppStats, onOpenOwnerStats = onOpenOwnerStats, onOpenHub = onOpenHub)
        }
    }
}
