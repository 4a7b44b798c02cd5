package nl.evsator.app.ui

class ItemKeyAt(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    /**
     * Maps a list index to its item's key. An index outside the list throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
