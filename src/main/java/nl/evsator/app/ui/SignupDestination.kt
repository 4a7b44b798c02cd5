/*
 * Shows signup and routes its outcomes: back pops one entry, finishing moves to the hub, and web
 * requests are posted to the view model.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/** Signup screen destination. */
internal class SignupDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // openWeb stores the u and t pair in vm.openWebRequest for whatever observes that value to
        // act on.
        SignupScreen(
            vm = vm,
            onBack = { nav.popBackStack() },
            onGoDeck = {
                // Leave the signup screen, then open the hub as a single-top entry.
                nav.popBackStack()
                nav.navigate("hub") {
                    // Popping up to the graph's start destination drops the entries above it, and
                    // saveState keeps their state restorable.
                    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                    // Single top reuses a hub entry already on top instead of stacking a second
                    // copy.
                    launchSingleTop = true
                }
            },
            openWeb = { u, t -> vm.openWebRequest.value = u to t },
        )
    }
}
