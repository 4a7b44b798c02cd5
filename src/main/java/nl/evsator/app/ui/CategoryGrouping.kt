package nl.evsator.app.ui

/**
 * Groepering van categorienamen waarbij elke naam zijn eigen sleutel is.
 */
internal class CategoryGrouping(
    private val source: Iterable<String>,
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * With identity keys, eachCount() counts occurrences, e.g. [a, b, a] → {a=2, b=1}.
     */
    override fun keyOf(element: String): String = element
}
