/*
 * Breaks ties of the wrapped comparator by name lowercased with Locale.ROOT, so "abc" comes before
 * "Abd" even though 'A' sorts before 'a'.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private class ThenByNameSecondComparator(private val comparator: Comparator<Station>) : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        
        return a.name.lowercase(java.util.Locale.ROOT).compareTo(b.name.lowercase(java.util.Locale.ROOT))
    }
}
