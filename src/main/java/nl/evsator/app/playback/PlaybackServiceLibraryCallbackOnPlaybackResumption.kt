package nl.evsator.app.playback

import kotlinx.coroutines.flow.first

// Item for the most recently played station, or null if there is none.
internal suspend fun PlaybackService.playbackResumptionItem() =
        store.recent.first().firstOrNull()
                ?.let { last -> stations().firstOrNull { it.id == last } }
                ?.let { stationItem(it) }
