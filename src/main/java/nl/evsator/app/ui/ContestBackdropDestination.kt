/*
 * Shows the contest screen inside the app backdrop and passes the station-opening callback given
 * at construction straight through as the screen's open action.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import nl.evsator.app.MainViewModel

internal class ContestBackdropDestination(
    private val vm: MainViewModel,
    private val openStation: (Int) -> Unit,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AppBackdrop(vm) {
            ContestScreen(vm, onOpen = openStation)
        }
    }
}
