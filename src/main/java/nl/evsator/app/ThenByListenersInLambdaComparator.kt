/*
 * Extension lambda that wraps a comparator so ties fall back to listeners, most first, with null
 * as -1.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private val thenByListeners: Comparator<Station>.() -> Comparator<Station> = {
    val outer = this
    Comparator { x, y ->
        val result = outer.compare(x, y)
        if (result != 0) result else (y.listeners ?: -1).compareTo(x.listeners ?: -1)
    }
}
