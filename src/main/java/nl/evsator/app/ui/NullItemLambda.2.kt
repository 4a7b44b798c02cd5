package nl.evsator.app.ui

/** Default content type: null for every item. */
private object NullItemLambda : (Any?) -> Nothing? {
    /**
     * Null puts every item under one shared content type.
     */
    override operator fun invoke(p1: Any?): Nothing? = null
}
