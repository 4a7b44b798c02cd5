/*
 * Shows the admin dashboard for a navigation entry, taking its state from the shared view model
 * and passing back and station actions to the screen.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/** Admin dashboard screen destination. */
internal class AdminDashDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
    private val openStation: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the top entry off nav, and station ids go to openStation unchanged, so whoever
        // builds this destination decides how a station opens.
        AdminDashScreen(vm = vm, onBack = { nav.popBackStack() }, onOpenStation = openStation)
    }
}
