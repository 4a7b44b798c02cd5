/*
 * Maps a list index to the content type of the item at that index; an index outside the list
 * throws.
 */
package nl.evsator.app.ui

private class StationDetailContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
