package nl.evsator.app.ui

/** LazyListScope.items(contentType=) host resolving item -> content type. */
class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Items with equal content types can reuse each other's compositions, and index must lie
     * within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
