/*
 * Lambda comparator that puts online stations first by comparing b to a.
 */
package nl.evsator.app

import nl.evsator.app.data.Station

private val onlineFirst: Comparator<Station> =
    Comparator<Station> { a, b -> b.isOnline.compareTo(a.isOnline) }
