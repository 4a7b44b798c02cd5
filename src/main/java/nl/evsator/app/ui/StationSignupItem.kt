package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import nl.evsator.app.MainViewModel

/**
 * "Aanmelden als station"-kaartje in de account-lijst; de knop roept [MainViewModel.signup] aan.
 */
class StationSignupItem(private val vm: MainViewModel) {
    /**
     * Must be called inside a lazy list item, since it extends LazyItemScope.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // Lambda per vm-instantie onthouden.
        val onSignup: () -> Unit = remember(vm) { { vm.signup() } }
        StationSignup(onSignup)
    }
}
