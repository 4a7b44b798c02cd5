/*
 * A suspending action that passes the stored context and path to the view model's
 * openLiveInChrome, so it must be called from a coroutine.
 */
package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.MainViewModel

class GoLiveInChromeAction(private val viewModel: MainViewModel, private val context: Context, private val path: String) {
    suspend operator fun invoke() { viewModel.openLiveInChrome(context, path) }
}
