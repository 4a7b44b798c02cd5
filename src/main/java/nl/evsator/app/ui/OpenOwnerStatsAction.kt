/*
 * Passes this stream's id and name to the onOpenOwnerStats callback when it is invoked.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.OwnerStream

class OpenOwnerStatsAction(private val onOpenOwnerStats: (Int, String) -> Unit, private val stream: OwnerStream) {
    operator fun invoke() { onOpenOwnerStats(stream.id, stream.name) }
}
