package nl.evsator.app.cam

/**
 * Top-level entry that delegates to CamEngine.pollLoop and suspends until it returns.
 */
suspend fun runPollLoop() { CamEngine.pollLoop() }
