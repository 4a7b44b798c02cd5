package nl.evsator.app.ui

// Maps a guestbook list index to the key of the item at that index.
internal class GuestbookItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
