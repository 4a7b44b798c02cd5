/*
 * Shows the chart screen wrapped in the app backdrop; the navigation entry's arguments are not
 * read.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import nl.evsator.app.MainViewModel

internal class ChartBackdropDestination(
    private val vm: MainViewModel,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AppBackdrop(vm) { ChartScreen(vm) }
    }
}
