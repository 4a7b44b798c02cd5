/*
 * Runs the view model's now-playing loop for one station as a suspend lambda, ignoring the given
 * scope.
 */
package nl.evsator.app.ui

import nl.evsator.app.MainViewModel

class StationNowPlayingLoop(
  private val vm: MainViewModel,
  private val stationId: Int,
) : suspend (kotlinx.coroutines.CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: kotlinx.coroutines.CoroutineScope) {
    vm.nowPlayingLoop(stationId)
  }
}
