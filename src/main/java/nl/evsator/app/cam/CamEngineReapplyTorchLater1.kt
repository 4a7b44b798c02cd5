package nl.evsator.app.cam

import kotlinx.coroutines.delay

/** After a short delay, re-apply the torch if it is on and the rear camera is in use. */
private suspend fun CamEngine.reapplyTorchLater1() {
    delay(1500)
    // State is read after the delay, so changes made meanwhile win.
    if (_state.value.torch && !_state.value.front) applyTorch(true)
}
