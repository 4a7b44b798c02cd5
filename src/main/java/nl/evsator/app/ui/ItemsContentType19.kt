/*
 * Maps a list index to its element's content type through contentType.
 */
package nl.evsator.app.ui

private class ItemsContentType19(private val contentType: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
      override fun invoke(index: Int): Any = contentType(items[index])
}
