/*
 * Triggers a Push sync with the application context each time it is invoked, after a short pause.
 */
package nl.evsator.app

import android.app.Application
import kotlinx.coroutines.delay
import nl.evsator.app.push.Push

internal class PushSyncAction(
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke(triple: Triple<Set<Int>, Boolean, List<String?>>) {
        // Wacht 1,5 seconde voordat Push wordt gesynchroniseerd.
        delay(1500)
        // Skipped if the coroutine is cancelled during the delay.
        Push.sync(viewModel.getApplication<Application>())
    }
}
