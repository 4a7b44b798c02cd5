/*
 * Binds one station so a zero-argument click passes its id to onOpen.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

internal class OpenStationAction(
    private val onOpen: (Int) -> Unit,
    private val s: Station,
) : Function0<Unit> {
    override fun invoke(): Unit = onOpen(s.id)
}
