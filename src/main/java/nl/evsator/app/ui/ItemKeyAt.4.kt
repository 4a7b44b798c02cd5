package nl.evsator.app.ui

import nl.evsator.app.data.Station

/**
 * Key-provider per index: geeft de sleutel van het station op de gegeven index.
 */
internal class ItemKeyAt(
    private val key: (Station) -> Any,
    private val items: List<Station>,
) : (Int) -> Any {
    /**
     * An index outside `items` throws IndexOutOfBoundsException.
     */
    override fun invoke(`index`: kotlin.Int): Any = key(items[index])
}
