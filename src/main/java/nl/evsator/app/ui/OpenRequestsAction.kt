/*
 * Passes this stream's id and name to the onOpenRequests callback when invoked.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.OwnerStream

class OpenRequestsAction(private val onOpenRequests: (Int, String) -> Unit, private val stream: OwnerStream) {
    operator fun invoke() { onOpenRequests(stream.id, stream.name) }
}
