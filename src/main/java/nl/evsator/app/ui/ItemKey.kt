package nl.evsator.app.ui

/**
 * LazyListScope.items(key=) host: resolves an item's stable id from the list's
 * own key lambda.
 */
class ItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The key must be unique across items, and index must lie within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
