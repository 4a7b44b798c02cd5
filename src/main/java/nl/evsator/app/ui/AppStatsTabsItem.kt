/*
 * Draws four chips in a row, and each chip's list position is its tab index. A chip is selected
 * when tab.intValue equals that index, and clicking it stores the index.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import nl.evsator.app.i18n.L

@Composable
private fun LazyItemScope.AppStatsTabsItem(tab: MutableIntState) {
    Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top) {
        // Index 0 is Activiteit and index 3 is Downloads, so reordering this list changes the
        // value each chip stands for.
        listOf(
            L.t("Activiteit"), L.t("Toestellen"),
            L.t("Stations & versies"), L.t("Downloads"),
        ).forEachIndexed { i, label ->
            StChip(label, tab.intValue == i, onClick = { tab.intValue = i })
        }
    }
}
