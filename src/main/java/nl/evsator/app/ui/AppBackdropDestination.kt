/*
 * Draws the Studio hub destination: invoke takes the animated scope and back-stack entry, uses
 * neither, and places StudioHubContent inside AppBackdrop, passing on the view model and callbacks
 * given at construction.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/**
 * The Studio hub route's composable: wraps [StudioHubContent] in an
 * [AppBackdrop].
 */
internal class AppBackdropDestination(
    private val vm: MainViewModel,
    private val openStation: (Int) -> Unit,
    private val nav: NavHostController,
    private val openCam: (Boolean, Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        AppBackdrop(vm = vm) {
            // A new StudioHubContent is built on each recomposition and invoked at once.
            StudioHubContent(
                vm = vm,
                openStation = openStation,
                nav = nav,
                openCam = openCam,
            ).invoke()
        }
    }
}
