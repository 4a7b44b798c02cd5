package nl.evsator.app.ui

/** The key of the item at an index. */
private class ItemKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException.
     */
    override operator fun invoke(p1: Int): Any? = key(items[p1])
}
