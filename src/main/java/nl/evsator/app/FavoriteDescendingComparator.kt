/*
 * Sorts favorite stations, by id in favs, before all others.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

/** Favorites first. */
class FavoriteDescendingComparator(private val favs: Set<Int>) : Comparator<Station> {
    /**
     * Arguments are swapped, so true (favorite) ranks first; two favorites compare equal.
     */
    override fun compare(a: Station, b: Station) =
        compareValues(favs.contains(b.id), favs.contains(a.id))
}
