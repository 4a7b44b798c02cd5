/*
 * Calls onOpenCam with this stream's id, always passing false as the flag.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.OwnerStream

class OpenCamAction(private val onOpenCam: (Boolean, Int) -> Unit, private val stream: OwnerStream) {
    operator fun invoke() { onOpenCam(false, stream.id) }
}
