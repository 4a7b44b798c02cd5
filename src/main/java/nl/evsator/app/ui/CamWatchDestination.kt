package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/** Watch-page screen destination. Owns the `id` arg parse. */
internal class CamWatchDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing bundle gives 0, and getInt also returns 0 for an absent key, so 0 stands for
        // "no id".
        val id = entry.arguments?.getInt("id") ?: 0
        CamWatchScreen(
            model = vm,
            stationId = id,
            onBack = { nav.popBackStack() },
            // Opens the given station as a new back stack entry.
            onOpenStation = { nav.navigate("station/$it") },
        )
    }
}
