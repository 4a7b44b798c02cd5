package nl.evsator.app.ui

/** Default content-type lambda for lazy list items: no content type. */
object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Every item reports null, so all items share one content type.
     */
    override fun invoke(o: Any?): Nothing? = null
}
