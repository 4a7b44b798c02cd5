/*
 * Resolves a media id like "station-42" to its station item by stripping the prefix and parsing
 * the number; unparsable or unknown ids return a bad-value error.
 */
package nl.evsator.app.playback

import androidx.media3.common.MediaItem
import androidx.media3.session.LibraryResult
import kotlin.text.removePrefix
import kotlin.text.toIntOrNull

internal suspend fun PlaybackService.getItem(mediaId: String): LibraryResult<MediaItem> {
        val station = mediaId.removePrefix("station-").toIntOrNull()
                ?.let { id -> stations().firstOrNull { it.id == id } }
        return if (station != null) LibraryResult.ofItem(stationItem(station), null)
        else LibraryResult.ofError(LibraryResult.RESULT_ERROR_BAD_VALUE)}
