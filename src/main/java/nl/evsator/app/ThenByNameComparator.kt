/*
 * Breaks ties of the wrapped comparator by name with case ignored; Kotlin's lowercase() is
 * locale-invariant.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private class ThenByNameComparator(private val comparator: Comparator<Station>) : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        return a.name.lowercase().compareTo(b.name.lowercase())
    }
}
