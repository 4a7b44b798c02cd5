/*
 * Extension lambda that wraps a comparator so ties fall back to name, compared after lowercasing.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private val thenByName: Comparator<Station>.() -> Comparator<Station> = {
    val outer = this
    Comparator { x, y ->
        val result = outer.compare(x, y)
        if (result != 0) result else x.name.lowercase().compareTo(y.name.lowercase())
    }
}
