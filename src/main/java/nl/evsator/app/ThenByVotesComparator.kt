/*
 * Breaks ties of the wrapped comparator by votes, highest first, by comparing b to a.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private class ThenByVotesComparator(private val comparator: Comparator<Station>) : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        
        return b.votes.compareTo(a.votes)
    }
}
