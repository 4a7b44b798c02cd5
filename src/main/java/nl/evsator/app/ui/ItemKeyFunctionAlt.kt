/*
 * Maps a chart-list index to a non-null key through items[index]; the index must lie within items.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.ChartItem

class ItemKeyFunctionAlt(
    private val key: Function1<ChartItem, Any>,
    private val items: List<ChartItem>,
) : Function1<Int, Any> {
    override fun invoke(value: Int): Any {
        return this.key(this.items[value])
    }
}
