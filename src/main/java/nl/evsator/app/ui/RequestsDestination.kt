/*
 * Shows the requests screen for the station id and name carried in the navigation entry's
 * arguments, popping the back stack on back.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

internal class RequestsDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Nothing is drawn when the entry has no arguments; a missing name becomes an empty
        // string.
        entry.arguments?.let {
            RequestsScreen(
                vm,
                stationId = it.getInt("id"),
                stationName = entry.arguments?.getString("name").orEmpty(),
                onBack = { nav.popBackStack() },
            )
        }
    }
}
