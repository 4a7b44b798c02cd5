/*
 * Handles a search by counting searchResults for the query and notifying the requesting browser of
 * that count; the items themselves are served through getSearchResult.
 */
package nl.evsator.app.playback

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession

internal suspend fun PlaybackService.search(
        session: MediaLibraryService.MediaLibrarySession, browser: MediaSession.ControllerInfo,
        query: String, params: MediaLibraryService.LibraryParams?): LibraryResult<Void> {
        val n = searchResults(query).size
        session.notifySearchResultChanged(browser, query, n, params)
        return LibraryResult.ofVoid()}
