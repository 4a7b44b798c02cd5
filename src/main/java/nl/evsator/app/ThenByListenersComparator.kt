/*
 * Breaks ties of the wrapped comparator by listeners, most first; a null count is treated as -1,
 * so it comes after any non-negative count.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private class ThenByListenersComparator(private val comparator: Comparator<Station>) : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        
        return (b.listeners ?: -1).compareTo(a.listeners ?: -1)
    }
}
