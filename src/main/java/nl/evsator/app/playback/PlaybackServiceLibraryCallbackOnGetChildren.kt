/*
 * Answers a browse request: the root yields folder items, each known folder id yields station
 * items filtered, sorted and capped, and any other id yields an empty list. Favorite and recent
 * ids are read once from store flows via first().
 */
package nl.evsator.app.playback

import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import com.google.common.collect.ImmutableList
import kotlinx.coroutines.flow.first
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

internal suspend fun PlaybackService.getChildren(parentId: String, params: MediaLibraryService.LibraryParams?) =
        LibraryResult.ofItemList(ImmutableList.copyOf(when (parentId) {
            "root" -> {
                // The favorites folder is listed only when at least one favorite exists.
                val favs = store.favorites.first()
                listOfNotNull(
                        if (favs.isNotEmpty()) folder("favs", L.t("♥ Favorieten")) else null,
                        folder("recent", L.t("Laatst geluisterd")),
                        folder("live", L.t("Nu live")),
                        folder("all", L.t("Alle stations")))}

            "recent" -> {
                // Looking ids up here keeps the stored recent order and drops ids without a
                // station before the cap of 20.
                val by = stations().associateBy { it.id }
                store.recent.first().mapNotNull { by[it] }.take(20).map { stationItem(it) } }

            "favs" -> {
                val favs = store.favorites.first()
                stations().filter { it.id in favs }
                        .sortedWith(compareByDescending<Station> { it.listeners }.thenBy { it.name })
                        .map { stationItem(it) } }

            "live" -> stations().filter { it.isOnline }
                    .sortedByDescending { it.listeners }.take(100).map { stationItem(it) }

            "all" -> stations()
                    .sortedBy { it.name }
                    .take(300).map { stationItem(it) }

            else -> emptyList()}), params)
