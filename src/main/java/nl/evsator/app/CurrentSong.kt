/*
 * Holds a station's now-playing data; text joins the non-blank artist and title as "A – B", or
 * gives null when both are blank.
 */
package nl.evsator.app

/** Wie/wat er op een station draait. */
data class CurrentSong(val title: String?, val artist: String?, val artUrl: String?) {
    val text: String? get() =
        listOfNotNull(artist?.takeIf { it.isNotBlank() }, title?.takeIf { it.isNotBlank() })
            .joinToString(" – ").takeIf { it.isNotBlank() }
}
