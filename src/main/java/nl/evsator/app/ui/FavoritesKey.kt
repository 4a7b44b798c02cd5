package nl.evsator.app.ui

import nl.evsator.app.data.Station

// Zet een index om naar de key van het item op die plek
class FavoritesKey(
    private val key: (Station) -> Any,
    private val items: List<Station>
) : (Int) -> Any {
    /**
     * index must lie within items, otherwise the lookup throws.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
