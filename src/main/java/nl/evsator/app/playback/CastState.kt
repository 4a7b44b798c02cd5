package nl.evsator.app.playback

/** Alleen-lezen weergave van de Cast-status. */
data class CastState(
    val available: Boolean = false,
    val connected: Boolean = false,
    val deviceName: String? = null,
    val playing: Boolean = false
)
