/*
 * Puts online stations first by reversing the Boolean order, where false precedes true.
 */
package nl.evsator.app.playback

import nl.evsator.app.data.Station

class StationOnlineDescendingComparator : Comparator<Station> {
    override fun compare(left: Station, right: Station): Int {
        return compareValues(right.isOnline, left.isOnline)
    }
}
