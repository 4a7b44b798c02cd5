package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/**
 * "manage/{id}?name=..": shows [ManageScreen] for the user id and name taken
 * from the route's arguments; renders nothing when the entry has no arguments.
 */
internal class ManageDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Bundle.getInt returns 0 for a missing key, so this returns early only when the entry has
        // no arguments at all.
        val id = entry.arguments?.getInt("id") ?: return
        val name = entry.arguments?.getString("name").orEmpty()
        // A missing name becomes "". A missing tab also reads as 0 through the Bundle default.
        ManageScreen(
            vm = vm, streamId = id, name = name,
            onBack = { nav.popBackStack() },
            // tab to open first, from the route's "tab" argument
            initialTab = entry.arguments?.getInt("tab") ?: 0,
        )
    }
}
