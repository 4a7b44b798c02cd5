package nl.evsator.app.ui

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    /**
     * Maps a list index to its item's content type. An index outside the list throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
