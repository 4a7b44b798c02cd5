/*
 * Draws the guide screen inside the app backdrop, with both fed by the same view model.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import nl.evsator.app.MainViewModel

/** Guide screen (backdrop + content) destination. */
internal class GuideDestination(
    private val vm: MainViewModel,
    private val openStation: (Int) -> Unit,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // GuideScreen gets openStation as its onOpen handler, so opening a station is left to
        // whoever builds this destination.
        AppBackdrop(vm = vm) { GuideScreen(vm = vm, onOpen = openStation) }
    }
}
