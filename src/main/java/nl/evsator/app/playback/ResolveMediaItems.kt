/*
 * Turns requested media items into playable ones, one output per input, in input order. A search
 * query that finds a station wins; otherwise an explicit URI is kept, then a station id is looked
 * up. An item matching none passes through unchanged. Each station match is recorded as played
 * before its item is built.
 */
package nl.evsator.app.playback

import androidx.media3.common.MediaItem

internal suspend fun resolveMediaItems(
    service: PlaybackService,
    mediaItems: List<MediaItem>,
): List<MediaItem> {
    val resolved = ArrayList<MediaItem>(mediaItems.size)
    for (item in mediaItems) {
        val query = item.requestMetadata.searchQuery
        if (query != null) {
            val searched = service.findStation(query)
            if (searched != null) {
                // A failure to record the play does not stop playback.
                runCatching { service.store.rememberPlayed(searched.id) }
                resolved.add(service.stationItem(searched))
                continue
            }
        }
        // The request's URI is preferred over the item's own configured URI.
        val requestedUri = item.requestMetadata.mediaUri ?: item.localConfiguration?.uri
        if (requestedUri != null) {
            resolved.add(item.buildUpon().setUri(requestedUri).build())
            continue
        }
        // Media ids of the form "station-<id>" refer to a known station.
        val streamId = item.mediaId.removePrefix("station-").toIntOrNull()
        val station = streamId?.let { requestedId ->
            service.stations().firstOrNull { it.id == requestedId }
        }
        if (station == null) {
            resolved.add(item)
        } else {
            runCatching { service.store.rememberPlayed(station.id) }
            resolved.add(service.stationItem(station))
        }
    }
    return resolved.toMutableList()
}
