/*
 * Calls goLive with the encoder path for this stream's id, so id 7 gives "/manage/encoder?id=7".
 */
package nl.evsator.app.ui

import nl.evsator.app.data.OwnerStream

class GoLiveAction(private val goLive: (String) -> Unit, private val stream: OwnerStream) {
    operator fun invoke() { goLive("/manage/encoder?id=${stream.id}") }
}
