/*
 * Turns a view model and a station into a one-string callback that ignores its argument and calls
 * vm.watchCam with the station id.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station

private class WatchCamCallback(private val vm: MainViewModel, private val station: Station) :
    (String) -> Unit {
    override fun invoke(ignored: String) {
        vm.watchCam(station.id)
    }
}
