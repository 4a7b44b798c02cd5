/*
 * Forwards each query string it receives to the view model's setQuery.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel

internal class SetQueryAction(
    private val vm: MainViewModel,
) : Function1<String, Unit> {
    override fun invoke(q: String) {
        vm.setQuery(q)
    }
}
