/*
 * Wraps onOpen and one song hit into a no-argument callback that passes the hit's stationId.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.SongHit

private class HitOpenCallback(private val onOpen: (Int) -> Unit, private val hit: SongHit) :
    () -> Unit {
    override fun invoke() {
        onOpen(hit.stationId)
    }
}
