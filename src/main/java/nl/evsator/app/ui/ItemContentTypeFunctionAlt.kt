/*
 * Does the same index-to-item adaptation for charts: the content type for index i is
 * contentType(items[i]).
 */
package nl.evsator.app.ui

import nl.evsator.app.data.ChartItem

class ItemContentTypeFunctionAlt(
    private val contentType: Function1<ChartItem, Any?>,
    private val items: List<ChartItem>,
) : Function1<Int, Any?> {
    override fun invoke(value: Int): Any? {
        return this.contentType(items[value])
    }
}
