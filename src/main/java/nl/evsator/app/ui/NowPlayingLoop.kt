/*
 * Suspending extension that forwards an id to the view model's now-playing loop.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel

suspend fun MainViewModel.runNowPlayingLoop(id: Int) {
    this.nowPlayingLoop(id)
}
