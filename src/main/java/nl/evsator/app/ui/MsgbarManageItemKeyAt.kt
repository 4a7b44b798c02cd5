package nl.evsator.app.ui

/** Maps a list index to the key of the item at that index. */
class MsgbarManageItemKeyAt(private val key: (Any?) -> Any?, private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An index outside 0 until items.size throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
