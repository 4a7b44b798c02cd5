/*
 * Shows the app look screen for a navigation entry, taking its state from the shared view model.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/** App look screen destination. */
internal class AppLookDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back only pops the current entry, and nothing is read from the entry's arguments.
        AppLookScreen(vm = vm, onBack = { nav.popBackStack() })
    }
}
