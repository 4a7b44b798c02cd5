/*
 * Turns a per-station content-type function into a lookup by list index.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

class FavoritesContentType(
    private val contentType: (Station) -> Any?,
    private val items: List<Station>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
