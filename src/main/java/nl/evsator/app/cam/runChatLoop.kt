package nl.evsator.app.cam

/**
 * Top-level entry that delegates to CamEngine.chatLoop and suspends until it returns.
 */
suspend fun runChatLoop() { CamEngine.chatLoop() }
