/*
 * Adapts a two-argument key function into a per-index key, passing each index its item.
 */
package nl.evsator.app.ui

private class ContestItemKeyLambda(private val key: (Int, Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(i: Int) = key(i, items[i])
}
