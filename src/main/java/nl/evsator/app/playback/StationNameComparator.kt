/*
 * Orders stations alphabetically by name, ignoring case by comparing lowercased names.
 */
package nl.evsator.app.playback

import nl.evsator.app.data.Station

class StationNameComparator : Comparator<Station> {
    override fun compare(left: Station, right: Station): Int {
        return compareValues(left.name.lowercase(), right.name.lowercase())
    }
}
