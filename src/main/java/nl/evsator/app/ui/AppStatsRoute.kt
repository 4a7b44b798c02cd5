/*
 * Registers the "appstats" destination, showing AppStatsScreen with a back action that pops the
 * navigation back stack.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import nl.evsator.app.MainViewModel

internal fun NavGraphBuilder.appStatsRoute(
    vm: MainViewModel,
    nav: NavHostController,
) {
    composable("appstats") { entry ->
        val onBack: () -> Unit = remember(nav) { { nav.popBackStack() } }
        AppStatsScreen(vm, onBack = onBack)
    }
}
