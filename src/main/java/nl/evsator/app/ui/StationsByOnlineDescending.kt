/*
 * Orders stations by isOnline in reverse order, so online (true) stations come first.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

private class StationsByOnlineDescending<T> : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        return compareValues(b.isOnline, a.isOnline)
    }
}
