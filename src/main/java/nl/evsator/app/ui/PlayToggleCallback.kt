/*
 * Binds a view model and a station into a no-argument callback that calls playOrToggle with that
 * station.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station

private class PlayToggleCallback(private val vm: MainViewModel, private val station: Station) :
    () -> Unit {
    override fun invoke() {
        vm.playOrToggle(station)
    }
}
