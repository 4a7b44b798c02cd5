package nl.evsator.app.ui

import nl.evsator.app.data.Station

/** Maps a list index to the content type of the station at that index. */
internal class StationItemContentType(
    private val contentType: (Station) -> Any,
    private val items: List<Station>
) : (Int) -> Any {
    /**
     * Rows with the same content type can reuse each other's compositions.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
