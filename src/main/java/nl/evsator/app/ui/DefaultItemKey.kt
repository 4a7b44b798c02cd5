package nl.evsator.app.ui

// Standaard-lambda die voor elk item null teruggeeft.
object DefaultItemKey : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so no item gets its own key.
     */
    override fun invoke(it: Any?): Nothing? = null
}
