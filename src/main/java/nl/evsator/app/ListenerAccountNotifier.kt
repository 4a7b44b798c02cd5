/*
 * Reports a ListenerAccount change with the application context on every invocation.
 */
package nl.evsator.app

import android.app.Application
import nl.evsator.app.data.ListenerAccount

internal class ListenerAccountNotifier(
    private val viewModel: MainViewModel
) {
    suspend operator fun invoke(fs: Set<Int>) {
        ListenerAccount.changed(viewModel.getApplication<Application>())
    }
}
