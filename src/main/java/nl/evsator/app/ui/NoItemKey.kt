package nl.evsator.app.ui

// Gives every row item no content type.
private object NoItemKey : (Any?) -> Nothing? {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
