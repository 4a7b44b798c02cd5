package nl.evsator.app.ui

/** Default content type: null for every item. */
object NullContentType : (Any?) -> Any? {
    /**
     * Giving every item the same null type lets any item reuse another's composition.
     */
    override fun invoke(item: Any?): Any? = null
}
