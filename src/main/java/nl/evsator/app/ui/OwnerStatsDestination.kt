/*
 * Shows owner stats for the id and name carried in the navigation entry's arguments, composing
 * nothing when there are none.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/** Owner-stats screen destination (null-safe arg parse). */
internal class OwnerStatsDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val sa = entry.arguments
        // With no arguments bundle nothing is composed, so the screen never opens on made-up
        // values.
        if (sa != null) {
            // Bundle.getInt gives 0 when id is absent, and a missing name string is passed on as
            // an empty token.
            OwnerStatsScreen(
                vm = vm,
                id = sa.getInt("id"),
                token = sa.getString("name") ?: "",
                onBack = { nav.popBackStack() },
            )
        }
    }
}
