/*
 * Renders the owner load error as a centered message in a lazy list item.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import nl.evsator.app.LoadState
import nl.evsator.app.data.OwnerResponse

class AccountErrorItem(private val ownerState: State<LoadState<OwnerResponse>>) {
    @Composable
    fun LazyItemScope.invoke() {
        // Expects a non-null error; !! throws otherwise.
        CenterMessage(ownerState.value.error!!)
    }
}
