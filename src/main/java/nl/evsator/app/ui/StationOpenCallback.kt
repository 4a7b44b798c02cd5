/*
 * Binds onOpen to one station as a no-argument callback that passes the station's id.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

private class StationOpenCallback(private val onOpen: (Int) -> Unit, private val station: Station) :
    () -> Unit {
    override fun invoke() {
        onOpen(station.id)
    }
}
