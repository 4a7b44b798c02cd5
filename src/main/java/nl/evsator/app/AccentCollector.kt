/*
 * Sets the StColors accent index from each emitted pair of integers.
 */
package nl.evsator.app

import kotlinx.coroutines.flow.FlowCollector
import nl.evsator.app.ui.StColors

internal class AccentCollector(
    private val viewModel: MainViewModel
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(value: Pair<Int, Int>) {
        val (defInt, remInt) = value
        // Uses the second value only when no accent is chosen and it lies in 0..5.
        val aid = if (!viewModel.accentChosen() && remInt in 0..5) remInt else defInt
        StColors.setAccentIndex(aid)
    }
}
