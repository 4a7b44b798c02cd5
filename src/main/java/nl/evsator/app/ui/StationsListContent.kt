/*
 * Builds the stations tab as one lazy column whose items are added in a fixed order, each under a
 * stable string or id key so Compose can match items across recompositions. The class holds State
 * handles, plain values and callbacks supplied by its caller, and invoke reads their current
 * values while it builds the column. The discovery rows for webcams, featured stations,
 * favourites, recent stations and recommendations are all derived from state.value.all and are
 * added only while browsing is true. The tail of the column shows exactly one of a loading item,
 * an error item, an empty state, or the stations as a grid or a list.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.Filters
import nl.evsator.app.MainViewModel
import nl.evsator.app.StationsState
import nl.evsator.app.data.AppConfig
import nl.evsator.app.data.Category
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.SongHit
import nl.evsator.app.data.Station
import nl.evsator.app.playback.PlayerState

// Main stations tab: hero, search, discovery rows and category chips, then the station list
// — or a loading item, an error item, or an empty state.
internal class StationsListContent(
    private val appBg: String?,
    private val look: State<AppConfig>,
    private val state: State<StationsState>,
    private val vm: MainViewModel,
    private val onOpenPlayer: () -> Unit,
    private val browsing: Boolean,
    private val onGoLive: () -> Unit,
    private val filters: State<Filters>,
    private val songHits: State<List<SongHit>>,
    private val onOpen: (Int) -> Unit,
    private val player: State<PlayerState>,
    private val favorites: State<Set<Int>>,
    private val recentIds: State<List<Int>>,
    private val useGrid: Boolean,
    private val categories: State<List<Category>>,
    private val list: State<List<Station>>,
    private val gridCols: Int,
    private val nextShows: Map<Int, ScheduleShow>,
    private val reminderIds: State<Set<Int>>,
    private val ctx: Context,
) {
    /**
     * Declared as an operator extension on BoxScope, so a caller inside a Box runs it by invoking
     * the instance like a function.
     */
    @Composable
    operator fun BoxScope.invoke() {
        LazyColumn(contentPadding = PaddingValues(bottom = 16.dp), modifier = Modifier.fillMaxSize()) {
            item(key = "hero") {
                StationsHeaderItem(this, look, state, appBg, vm, onOpenPlayer)
            }
            // Both conditions must hold, so a notice that is switched on but has blank text adds
            // no item.
            if (look.value.noticeOn && look.value.notice.isNotBlank())
                item(key = "notice") {
                    NoticeBanner(vm, look)(this)
                }
            // Go-live entry, shown only while browsing.

            if (browsing) item(key = "golive") {
                GoLiveItem(vm, onGoLive)(this)
            }
            item(key = "search") {
                StationSearchField(vm, filters)
            }

            // Song-title matches, shown for queries of at least 3 characters.

            if (filters.value.query.trim().length >= 3 && songHits.value.isNotEmpty()) {
                item(key = "songhdr") {
                    SongHitsHeader(filters)
                }
                // At most 8 hits are shown; each key joins the station id with the song's hash
                // code, so station 12 with hash 345 gets the key "sh12345".
                items(songHits.value.take(8), key = { "sh" + it.stationId + it.song.hashCode() }) { hit ->
                    SongHitRow(hit, vm, onOpen, player)
                }
            }

            // Live webcam row: stations with camLive set, shown while browsing.

            val byId = state.value.all.associateBy { it.id }
            val cams = state.value.all.filter { it.camLive }
            if (browsing && cams.isNotEmpty()) {
                item(key = "camlive") {
                    CamLiveSection(cams, onOpen, vm)
                }
            }

            // Featured row: the top 10 online, non-catalog stations.

            val featured = state.value.all
                .filter { it.isOnline && !it.isCatalog }
                .sortedByDescending { it.listeners ?: 0 }
                .take(10)

            // Listener counts that are null sort as 0, so stations without counts fall to the end
            // of the top 10.
            if (browsing && featured.isNotEmpty())
                item(key = "featured") {
                    FeaturedItemContent(featured, player, onOpen, vm)
                }
            // Favourites row.

            val favs = favorites.value.mapNotNull { byId[it] }.sortedByDescending { it.isOnline }

            if (browsing && favs.isNotEmpty())
                item(key = "favs") {
                    FavoritesSection(favs, vm, player)
                }

            // Recently played stations, favourites excluded.

            val recent = recentIds.value.mapNotNull { byId[it] }.filter { it.id !in favorites.value }

            // Keeps the order of recentIds, and shares the byId lookup with favourites.
            if (browsing && recent.isNotEmpty())
                item(key = "recent") {
                    RecentSection(recent, vm, player)
                }

            // Recommendations: online stations sharing a category with your favourites that you haven't favourited; shown while browsing once you have favourites.

            if (browsing && favs.isNotEmpty()) {
                // Counts how many favourites carry each category; two favourites tagged jazz and
                // one tagged pop give jazz=2, pop=1.
                val catWeight = favs.flatMap { it.categories }.groupingBy { it }.eachCount()
                // Each candidate scores the sum of the weights of its categories, so with the
                // weights above a jazz-and-pop station scores 3 and a pop-only station scores 1.
                // Ties are ordered by listeners, and at most 12 are kept.
                val recs = state.value.all
                    .filter { it.id !in favorites.value && it.isOnline && it.playUrl != null && it.categories.any { c -> c in catWeight } }
                    .sortedWith(compareByDescending<Station> { s -> s.categories.sumOf { c -> catWeight[c] ?: 0 } }
                        .thenByDescending { it.listeners ?: 0 })
                    .take(12)

                // A single match is not enough; the row needs at least two recommendations.
                if (recs.size >= 2)
                    item(key = "recs") {
                        RecommendationsSection(recs, vm, player)
                    }
            }
            item(key = "chips") {
                with(StationsScreenItemContent(vm, useGrid, filters, categories, state)) { Content() }
            }
            // Geheime-zender category: listener bar, shown when anyone is online.

            val gz = state.value.gz
            // The bar needs gz to be present, the category filter to be exactly "geheimezender"
            // and an online count above zero.
            val gzBar = gz?.takeIf { filters.value.category == "geheimezender" && it.online > 0 }

            if (gzBar != null)
                item(key = "gzbar") {
                    GzBarSection(gzBar)
                }
            // The loading item appears only before any stations exist. During a reload with
            // stations already present, an error item still wins over the list, and the empty
            // state appears only when there is no error.
            if (state.value.loading && state.value.all.isEmpty())
                item(key = "loading") {
                    LoadingSection()
                }
            else if (state.value.error != null)
                item(key = "error") {
                    ErrorSection(vm, state)
                }
            else if (list.value.isEmpty())
                item(key = "empty") {
                    EmptyStateSection(filters, favorites)
                }
            else {
                if (useGrid) {
                    // Grid: rows of up to gridCols stations.

                    val rows = list.value.chunked(gridCols)
                    // chunked leaves a shorter last row, so 7 stations with gridCols 3 give rows
                    // of 3, 3 and 1. gridCols must be positive. Each row key joins its station ids
                    // with dashes, so the key changes whenever the row's members change.
                    items(rows.size, key = { i -> "g" + rows[i].joinToString("-") { it.id.toString() } }) { i ->
                        StationRow(rows, gridCols, onOpen, vm, player).invoke(this, i)
                    }
                } else {
                    // The count label is added only in list mode, never above the grid.
                    item(key = "count") {
                        StationCountLabel(list)(this)
                    }
                    // Station list, keyed by station id.

                    items(list.value.size, key = { i -> list.value[i].id }) { i ->
                        StationListItemContent(list.value, nextShows, onOpen, vm, favorites, player, reminderIds, ctx).invoke(this, i)
                    }
                }
            }
        }
    }
}
