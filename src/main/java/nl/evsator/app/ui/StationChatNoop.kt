package nl.evsator.app.ui

/** An action that does nothing. */
private object StationChatNoop : () -> Unit {
    /**
     * A single shared instance, so every use compares equal.
     */
    override operator fun invoke() {}
}
