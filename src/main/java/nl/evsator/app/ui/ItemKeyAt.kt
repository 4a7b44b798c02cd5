package nl.evsator.app.ui

/** LazyListScope.items key lambda: returns key(items[i]). */
class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * i must be a valid index into items, or List.get throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
