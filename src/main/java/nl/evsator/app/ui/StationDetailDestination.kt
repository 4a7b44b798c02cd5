/*
 * Shows the detail screen for the station whose id is in the navigation entry's arguments, with
 * back popping the back stack.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

internal class StationDetailDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // With no arguments the destination renders nothing.
        entry.arguments?.let {
            StationDetailScreen(
                vm,
                stationId = it.getInt("id"),
                onBack = { nav.popBackStack() },
            )
        }
    }
}
