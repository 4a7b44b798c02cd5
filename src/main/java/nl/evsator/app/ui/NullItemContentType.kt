/*
 * A shared singleton function that returns null as the content type for any item.
 */
package nl.evsator.app.ui

class NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? =
        null

    companion object {
        @JvmField
        val INSTANCE = NullItemContentType()
    }
}
