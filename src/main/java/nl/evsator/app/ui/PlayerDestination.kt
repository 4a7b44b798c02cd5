/*
 * Shows the player screen, wiring its back action to pop the navigation back stack and its station
 * action to the callback supplied at construction.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

internal class PlayerDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
    private val openStation: (Int) -> Unit,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        PlayerScreen(
            vm,
            onBack = { nav.popBackStack() },
            onOpenStation = openStation,
        )
    }
}
