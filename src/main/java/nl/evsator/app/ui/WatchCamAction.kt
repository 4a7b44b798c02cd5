/*
 * Calls the view model's watchCam with this stream's id when it is invoked.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.OwnerStream

class WatchCamAction(private val viewModel: MainViewModel, private val stream: OwnerStream) {
    operator fun invoke() { viewModel.watchCam(stream.id) }
}
