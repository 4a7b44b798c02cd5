/*
 * Shows an in-app studio page for a URL taken from the navigation entry, titled from its
 * arguments, and pops the back stack on back.
 */
package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

internal class StudioDestination(
    private val vm: MainViewModel,
    private val nav: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // A missing URL becomes empty and so fails the prefix check, leaving the destination
        // blank.
        val url = entry.arguments?.getString("url").orEmpty()
        // Only URLs under the API's own base URL are shown in-app.
        if (url.startsWith(vm.api.baseUrl + "/")) {
            StudioScreen(
                vm = vm,
                url = url,
                title = entry.arguments?.getString("title") ?: "Studio",
                onBack = { nav.popBackStack() },
            )
        }
    }
}
