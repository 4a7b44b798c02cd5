/*
 * Orders stations by listener count, highest first, treating a missing count as zero.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

private class StationsByListenersDescending<T> : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        return compareValues(b.listeners ?: 0, a.listeners ?: 0)
    }
}
