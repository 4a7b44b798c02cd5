/*
 * Wraps another comparator and uses its result, breaking only its ties by listener count, highest
 * first, with a missing count taken as zero.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

private class ThenByListenersDescending<T>(private val previous: Comparator<Station>) : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        val previousCompare = previous.compare(a, b)
        return if (previousCompare != 0) {
            previousCompare
        } else {
            compareValues(b.listeners ?: 0, a.listeners ?: 0)
        }
    }
}
