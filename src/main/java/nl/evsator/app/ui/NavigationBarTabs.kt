/*
 * Draws one navigation bar item per tab, marked selected from the current back stack entry and
 * navigating to the tab's route on click. Label visibility and colors are read from the navLabels
 * and navStyle strings of the AppConfig state.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavHostController
import nl.evsator.app.data.AppConfig

@Composable
internal fun RowScope.NavigationBarTabs(
    railTabs: List<Tab>,
    nav: NavHostController,
    backStack: State<NavBackStackEntry?>,
    look: State<AppConfig>,
) {
    for (tab in railTabs) {
        // A tab is selected when its route appears anywhere in the current destination's hierarchy.
        val selected = backStack.value?.destination?.hierarchy?.any { it.route == tab.route } == true
        // navLabels "never" drops labels, while "always" shows them on unselected items too;
        // navStyle "accent" uses a translucent teal indicator and white unselected content instead
        // of theme colors.
        NavigationBarItem(
            selected = selected,
            onClick = remember(nav, tab) {
                {
                    nav.navigate(tab.route) {
                        // Popping to the start destination with saveState keeps repeated tab
                        // switches from piling entries on the back stack.
                        popUpTo(nav.graph.findStartDestination().id) { saveState = true }
                        // Avoids a duplicate entry when the route is already on top.
                        launchSingleTop = true
                        // Brings back the state saved when this tab was popped.
                        restoreState = true
                    }
                }
            },
            icon = { TabIconContent(tab) },
            label = if (look.value.navLabels == "never") null else { { TabLabelContent(tab) } },
            alwaysShowLabel = look.value.navLabels == "always",
            colors = NavigationBarItemDefaults.colors(
                selectedIconColor = StColors.TealLight,
                selectedTextColor = StColors.TealLight,
                indicatorColor = if (look.value.navStyle == "accent") StColors.Teal.copy(alpha = 0.35f)
                else MaterialTheme.colorScheme.primaryContainer,
                unselectedIconColor = if (look.value.navStyle == "accent") Color.White.copy(alpha = 0.75f)
                else MaterialTheme.colorScheme.onSurfaceVariant,
                unselectedTextColor = if (look.value.navStyle == "accent") Color.White.copy(alpha = 0.75f)
                else MaterialTheme.colorScheme.onSurfaceVariant,
            ),
        )
    }
}
