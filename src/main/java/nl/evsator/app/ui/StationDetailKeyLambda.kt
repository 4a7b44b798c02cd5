/*
 * Maps a list index to the key computed from the item at that index.
 */
package nl.evsator.app.ui

private class StationDetailKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
