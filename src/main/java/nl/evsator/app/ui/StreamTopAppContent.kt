/*
 * Builds the Scaffold's navigation content by handing everything to StreamTopAppNavContent, then
 * applying the function it returns to the Scaffold padding.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import nl.evsator.app.MainViewModel

/** The Scaffold's content: the TV rail and the NavHost. */
@Composable
internal fun StreamTopAppContent(
    model: MainViewModel,
    nav: NavHostController,
    pad: PaddingValues,
    openStation: (Int) -> Unit,
    openPlayer: () -> Unit,
    openCam: (Boolean, Int?) -> Unit,
    displayTabs: List<Tab>,
    route: String?,
    isFullScreen: Boolean,
    isTv: Boolean,
) {
    val backStack = nav.currentBackStackEntryAsState()
    // The second argument is true only on the "player" route; the returned function is called at
    // once with pad.
    StreamTopAppNavContent(isTv, route == "player", nav, model, openStation, openPlayer, openCam, displayTabs, backStack)(pad)
}
