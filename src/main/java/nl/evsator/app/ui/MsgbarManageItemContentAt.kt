package nl.evsator.app.ui

/** Maps a list index to the content type of the item at that index. */
class MsgbarManageItemContentAt(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Same bounds rule as the key lookup: an index outside items throws.
        return contentType(items[index])
    }
}
