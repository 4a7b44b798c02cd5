/*
 * Wraps a bell-toggle callback for one show as a no-argument function, passing along its station
 * id and name.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.ScheduleShow

internal class GuideToggleBellAction(
    private val toggleBell: (ScheduleShow, Int?, String) -> Unit,
    private val show: ScheduleShow,
) : () -> Unit {

    override fun invoke() {
        return toggleBell(show, show.stationId, show.stationName.orEmpty())
    }
}
