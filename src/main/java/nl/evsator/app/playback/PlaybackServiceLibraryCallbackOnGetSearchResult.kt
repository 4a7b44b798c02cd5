/*
 * Returns searchResults(query) mapped to station items, as a list result passing the caller's
 * library params along.
 */
package nl.evsator.app.playback

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList

internal suspend fun PlaybackService.getSearchResult(query: String, params: MediaLibraryService.LibraryParams?) =
        LibraryResult.ofItemList(ImmutableList.copyOf(
                searchResults(query).map { stationItem(it) }), params)
