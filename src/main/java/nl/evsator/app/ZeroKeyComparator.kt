package nl.evsator.app

import nl.evsator.app.data.Station

// Sleutel is voor elk station 0: de volgorde blijft ongewijzigd.
private object ZeroKeyComparator : Comparator<Station> {
    /**
     * With a stable sort, chained tie-breakers alone decide the final order.
     */
    override fun compare(a: Station, b: Station): Int = 0
}
