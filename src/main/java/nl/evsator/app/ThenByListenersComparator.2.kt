package nl.evsator.app

import nl.evsator.app.data.Station

/** Then by listener count (descending). */
class ThenByListenersComparator(private val base: Comparator<Station>) : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        val baseCmp = base.compare(a, b)
        if (baseCmp != 0) return baseCmp
        // A null listener count ranks as 0; comparing b to a gives descending order.
        return compareValues(b.listeners ?: 0, a.listeners ?: 0)
    }
}
