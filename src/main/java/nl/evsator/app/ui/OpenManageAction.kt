/*
 * Passes this stream's id and name to the onOpenManage callback when invoked.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.OwnerStream

class OpenManageAction(private val onOpenManage: (Int, String) -> Unit, private val stream: OwnerStream) {
    operator fun invoke() { onOpenManage(stream.id, stream.name) }
}
