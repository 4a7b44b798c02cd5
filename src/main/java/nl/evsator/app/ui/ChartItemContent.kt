/*
 * Renders one lazy-list item by taking the ChartItem at the given index and passing it to
 * ChartRow.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.evsator.app.data.ChartItem

class ChartItemContent(
    private val items: List<ChartItem>,
) {
    @Composable
    operator fun invoke(
        LazyItem: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items.
        val item: ChartItem = this.items[index]
        ChartRow(item)
    }
}
