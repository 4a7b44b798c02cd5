/*
 * A function object that maps any item, including null, to null.
 */
package nl.evsator.app.ui

object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
