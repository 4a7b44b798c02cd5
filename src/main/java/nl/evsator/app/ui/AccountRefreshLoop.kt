/*
 * Polls account data every 30 seconds until the calling coroutine is cancelled, reloading owner
 * and DJ data only for the roles currently signed in.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.delay
import nl.evsator.app.Account
import nl.evsator.app.MainViewModel

internal suspend fun accountRefreshLoop(
    vm: MainViewModel,
    account: State<Account>,
) {
    while (true) {
        if (account.value.user != null) vm.loadOwner()
        if (account.value.dj != null) vm.loadDj()
        delay(30_000)
    }
}
