/*
 * Orders stations by listener count, highest first; a missing count is treated as zero.
 */
package nl.evsator.app.playback

import nl.evsator.app.data.Station

class StationListenersDescendingComparator : Comparator<Station> {
    override fun compare(left: Station, right: Station): Int {
        return compareValues(right.listeners ?: 0, left.listeners ?: 0)
    }
}
