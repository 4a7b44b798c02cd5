/*
 * Wraps GoLiveBanner as a lazy-list item; the view model and callback are passed through unchanged
 * and the item scope is unused.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import nl.evsator.app.MainViewModel

internal class GoLiveItem(
    private val vm: MainViewModel,
    private val onGoLive: () -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        GoLiveBanner(vm, onGoLive)
    }
}
