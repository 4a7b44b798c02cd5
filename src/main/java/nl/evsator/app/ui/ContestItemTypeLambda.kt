/*
 * Gives every list index a content type, which comes out null for every item.
 */
package nl.evsator.app.ui

private class ContestItemTypeLambda(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = items[i]?.let { null }
}
