/*
 * A shared singleton function that yields a null key for every item passed in.
 */
package nl.evsator.app.ui

class NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? =
        null

    companion object {
        @JvmField
        val INSTANCE = NullItemKey()
    }
}
