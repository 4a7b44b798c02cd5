/*
 * Binds one station to playOrToggle; the body matches StationPlayAction's exactly.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station

internal class StationPlayFromListAction(
    private val vm: MainViewModel,
    private val s: Station,
) : Function0<Unit> {
    override fun invoke() {
        vm.playOrToggle(s)
    }
}
