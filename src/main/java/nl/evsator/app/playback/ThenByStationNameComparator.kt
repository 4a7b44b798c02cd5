/*
 * Wraps another station comparator and breaks its ties by case-insensitive name, so stations it
 * treats as equal still sort alphabetically.
 */
package nl.evsator.app.playback

import nl.evsator.app.data.Station

class ThenByStationNameComparator(
    private val thenBy: Comparator<Station>,
) : Comparator<Station> {
    override fun compare(left: Station, right: Station): Int {
        val first = thenBy.compare(left, right)
        if (first != 0) return first
        return compareValues(left.name.lowercase(), right.name.lowercase())
    }
}
