package nl.evsator.app.cam

import kotlinx.coroutines.delay

/**
 * Slow loop: poll the server's health while a token is held.
 */
private suspend fun CamEngine.goLive8() {
    while (token != null) {
        delay(4000)
        // Failures are swallowed so one bad health check never ends polling.
        runCatching { checkHealth() }
    }
}
