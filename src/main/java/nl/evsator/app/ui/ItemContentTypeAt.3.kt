package nl.evsator.app.ui

/** The content type of the item at an index. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override operator fun invoke(p1: Int): Any? = contentType(items[p1])
}
