/*
 * Adds the "stations" destination, passing the station and player openers straight to
 * StationsScreen.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.remember
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable
import nl.evsator.app.MainViewModel

internal fun NavGraphBuilder.stationsRoute(
    vm: MainViewModel,
    openStation: (Int) -> Unit,
    openPlayer: () -> Unit,
    openCam: (Boolean, Int?) -> Unit,
) {
    // Go-live reads the account when clicked and passes true only when there is a dj but no user,
    // with no id.
    composable("stations") { entry ->
        val onOpenAccount = remember(vm, openCam) {
            { val acc = vm.account.value; openCam(acc.user == null && acc.dj != null, null) }
        }
        StationsScreen(vm, onOpen = openStation, onOpenPlayer = openPlayer, onGoLive = onOpenAccount)
    }
}
