/*
 * Draws one rail item per tab, highlights the tab whose route appears in the current destination's
 * hierarchy, and switches tabs through the shared NavHostController. Reading the backStack state
 * drives recomposition, so the highlight follows navigation.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController

@Composable
internal fun ColumnScope.NavRailContent(
    railTabs: List<Tab>,
    nav: NavHostController,
    backStack: State<NavBackStackEntry?>,
) {
    Spacer(Modifier.height(12.dp))
    railTabs.forEach { t ->
        val selected = backStack.value?.destination?.hierarchy?.any { it.route == t.route } == true
        NavigationRailItem(
            selected = selected,
            onClick = remember(nav, t) {
                {
                    // Switch tabs without stacking copies, keeping each tab's saved state
                    nav.navigate(t.route) {
                        // With start, tab A and A's detail stacked, tapping tab B pops A and its
                        // detail, saving them, then pushes B.
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        launchSingleTop = true
                        // Tapping A afterwards brings back the saved A and detail entries instead
                        // of a fresh A screen.
                        restoreState = true
                    }
                }
            },
            icon = { TabIconContent(t) },
            label = { Text(t.label, maxLines = 1) },
            modifier = Modifier.padding(vertical = 4.dp),
            colors = NavigationRailItemDefaults.colors(
                selectedIconColor = StColors.TealLight,
                selectedTextColor = StColors.TealLight,
                indicatorColor = MaterialTheme.colorScheme.primaryContainer,
            ),
        )
    }
}
