package nl.evsator.app.playback

/** Wat er speelt en hoe het gaat — het enige dat de spelerslaag aan de buitenwereld vertelt. */
data class PlayerState(
    val stationId: Int? = null,
    val stationName: String? = null,
    val logoUrl: String? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    /** Wat er op de stream draait, voor zover de zender het opstuurt. */
    val streamTitle: String? = null,
    val error: String? = null,
    /** Terwijl dit gevuld is loopt de stroom op een kastje, niet op de telefoon. */
    val castDevice: String? = null,
)
