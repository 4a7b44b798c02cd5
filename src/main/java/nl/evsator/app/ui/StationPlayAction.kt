/*
 * Binds one station to the view model's playOrToggle as a zero-argument click callback.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station

internal class StationPlayAction(
    private val vm: MainViewModel,
    private val s: Station,
) : Function0<Unit> {
    override fun invoke() {
        vm.playOrToggle(s)
    }
}
