/*
 * Shows StudioHubScreen and turns its navigation callbacks into route strings on the shared
 * NavHostController; station and camera callbacks pass straight through from the caller.
 */
package nl.evsator.app.ui

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

// ─────────────────────────── Studio (combined hub) ───────────────────────────

/**
 * Content of the Studio hub backdrop: shows [StudioHubScreen] and wires its
 * callbacks to navigation routes, each opened with launchSingleTop.
 */
internal class StudioHubContent(
    private val vm: MainViewModel,
    private val openStation: (Int) -> Unit,
    private val nav: NavHostController,
    private val openCam: (Boolean, Int) -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Names and titles go through Uri.encode so that spaces, '?', '&' or '/' in them cannot
        // break the route's path or query; for example, id 7 with name "A&B" gives
        // requests/7?name=A%26B.
        StudioHubScreen(
            vm = vm,
            onOpenStation = openStation,
            onOpenRequests = { id, name ->
                nav.navigate("requests/$id?name=${Uri.encode(name)}") { launchSingleTop = true }
            },
            onOpenStudio = { c, t ->
                nav.navigate("studio?url=${Uri.encode(c)}&title=${Uri.encode(t)}") {
                    // launchSingleTop keeps a repeated tap from stacking a second copy of a
                    // destination that is already on top of the back stack.
                    launchSingleTop = true
                }
            },
            onOpenCam = openCam,
            onOpenAppStats = { nav.navigate("appstats") { launchSingleTop = true } },
            onOpenOwnerStats = { id, name ->
                nav.navigate("ownerstats/$id?name=${Uri.encode(name)}") { launchSingleTop = true }
            },
            onOpenManage = { id, name ->
                nav.navigate("manage/$id?name=${Uri.encode(name)}") { launchSingleTop = true }
            },
        )
    }
}
