/*
 * Shows the live camera screen for a navigation entry, taking the dj flag and station id from its
 * arguments; going back pops the back stack.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

internal class CamLiveDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        CamLiveScreen(
            vm,
            isDj = entry.arguments?.getBoolean("dj") ?: false,
            stationId = (entry.arguments?.getInt("id") ?: 0).takeIf { it > 0 },
            onBack = { nav.popBackStack() },
        )
    }
}
