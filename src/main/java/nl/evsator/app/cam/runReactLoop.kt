package nl.evsator.app.cam

/**
 * Top-level entry that delegates to CamEngine.reactLoop and suspends until it returns.
 */
suspend fun runReactLoop() { CamEngine.reactLoop() }
