/*
 * Puts online stations before offline ones, since true compares greater than false.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private object OnlineFirstComparator : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int =
        (b.isOnline).compareTo(a.isOnline)
}
