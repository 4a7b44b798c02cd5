package nl.evsator.app.ui

// Standaardwaarde die voor elk item null teruggeeft
object FavoritesNullKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every input, null included, maps to null.
     */
    override fun invoke(p1: Any?): Any? = null
}
