package nl.evsator.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import nl.evsator.app.MainViewModel

/** Route cam?dj={dj}&id={id}: de lobby om live te gaan met de telefooncamera, via [CamLiveDestination]. */
@Composable
fun AnimatedContentScope.CamScreen(vm: MainViewModel, nav: NavHostController) {
    val entry = remember { nav.currentBackStackEntry } ?: return
    with(CamLiveDestination(vm, nav)) { invoke(entry) }
}
