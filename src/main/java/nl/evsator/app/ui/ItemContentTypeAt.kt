/*
 * Turns a per-item content-type function into an index-based one by looking up items[i].
 */
package nl.evsator.app.ui

/** LazyListScope.items contentType lambda: returns
 *  contentType(items[i]). */
class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
