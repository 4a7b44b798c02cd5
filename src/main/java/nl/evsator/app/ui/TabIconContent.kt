/*
 * Draws the tab's icon with a null content description.
 */
package nl.evsator.app.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
internal fun TabIconContent(tab: Tab) {
    Icon(tab.icon, null)
}
