package nl.evsator.app.ui

import nl.evsator.app.data.Station

/** Maps a list index to the row key of the station at that index. */
internal class StationItemKey(
    private val key: (Station) -> Any,
    private val items: List<Station>
) : (Int) -> Any {
    /**
     * Keys must be unique, because lazy lists reject duplicate keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
