/*
 * Sorts stations by votesMonth, highest first, by comparing b to a.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private object VotesMonthComparator : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int =
        b.votesMonth.compareTo(a.votesMonth)
}
