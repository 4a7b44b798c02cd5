/*
 * Binds one station's id to the view model's toggleFavorite as a zero-argument callback.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Station

internal class ToggleFavoriteAction(
    private val vm: MainViewModel,
    private val s: Station,
) : Function0<Unit> {
    override fun invoke() {
        vm.toggleFavorite(s.id)
    }
}
