/*
 * Wraps one stream as a no-argument click action that opens that stream's requests by id and name.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.DjStream

internal class RequestsOpenAction(
    private val onOpenRequests: (streamId: Int, streamName: String) -> Unit,
    private val s: DjStream,
) : () -> Unit {
    override fun invoke() {
        onOpenRequests(s.id, s.name)
    }
}
