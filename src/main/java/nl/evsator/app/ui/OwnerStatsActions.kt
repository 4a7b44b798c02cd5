/*
 * Provides an icon button that starts loading owner statistics for one stream, passing the
 * caller's loading flag and result holder to loadOwnerStats.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.OwnerStats

internal class OwnerStatsActions(
    private val scope: CoroutineScope,
    private val vm: MainViewModel,
    private val streamId: Int,
    private val loading: MutableState<Boolean>,
    private val data: MutableState<OwnerStats?>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        val scope = this.scope
        val vm = this.vm
        val streamId = this.streamId
        val loaderToken = this.loading
        val dataToken = this.data
        // The click lambda is cached per scope, view model and stream id. Changing only the state
        // holders keeps the old lambda and the states it captured.
        val next = remember(scope, vm, streamId) {
            { loadOwnerStats(scope, loaderToken, vm, streamId, dataToken) }
        }
        IconButton(onClick = next) {
            OwnerStatsScreenIcon()
        }
    }
}
