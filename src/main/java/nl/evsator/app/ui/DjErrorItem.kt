/*
 * Shows the DJ load error as a centred message; it throws if the error is null, so callers must
 * only use it once an error is set.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.evsator.app.LoadState
import nl.evsator.app.data.DjResponse

@Composable
internal fun LazyItemScope.DjErrorItem(dj: State<LoadState<DjResponse>>) {
    CenterMessage(dj.value.error!!)
}
