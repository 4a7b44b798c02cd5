package nl.evsator.app.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object NullContentType : Function1<Any, Nothing?> {
    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any): Nothing? = null
}
