/*
 * Maps a list index to the key that key computes for that element.
 */
package nl.evsator.app.ui

private class ItemsKey18(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
      override fun invoke(index: Int): Any = key(items[index])
}
