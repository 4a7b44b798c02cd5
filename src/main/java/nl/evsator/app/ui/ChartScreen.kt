/*
 * Renders a chart screen that shows either ranked chart entries with pull-to-refresh or, when the
 * loved tab is on, songs loved over a chosen number of days. Chart state comes from the view
 * model's chart flow. It is loaded on first composition and loaded again with true passed on pull.
 * Loved songs are fetched directly through vm.api whenever the tab or the day count changes. The
 * tab row switches mode and range through callbacks that write saveable state, and tapping a row
 * opens a YouTube search built from its text.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.abs
import nl.evsator.app.LoadState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ChartItem
import nl.evsator.app.data.ChartResponse
import nl.evsator.app.data.LovedResponse
import nl.evsator.app.data.LovedSong
import nl.evsator.app.i18n.L

/** Hitlijst met pull-to-refresh en een weergave van geliefde nummers. */
@Composable
fun ChartScreen(vm: MainViewModel) {
    val st by vm.chart.collectAsStateWithLifecycle()
    // Runs once when the screen enters composition; pull-to-refresh is the only caller that passes
    // true.
    LaunchedEffect(Unit) { vm.loadChart() }

    // The tab choice and day count survive configuration changes, but lovedData uses plain
    // remember, so after recreation the effect runs again and fetches afresh.
    var loved by rememberSaveable { mutableStateOf(false) }
    var days by rememberSaveable { mutableStateOf(7) }
    var lovedData by remember { mutableStateOf<LovedResponse?>(null) }
    LaunchedEffect(loved, days) {
        // lovedData is cleared before the fetch so the loading item shows while a new day range
        // loads, rather than the previous range's songs.
        if (loved) { lovedData = null; lovedData = vm.api.lovedSongs(days) }
    }

    // The refresh spinner only shows when data already exists; the first load without data shows
    // ChartLoadingItem in the list instead.
    val refreshing = st.loading && st.data != null
    PullToRefreshBox(
        isRefreshing = refreshing,
        onRefresh = { vm.loadChart(true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            item { ChartTabs(st, loved, days, { loved = it }, { days = it }) }

            if (loved) {
                val ld = lovedData
                // Loved keys are strings prefixed with l, so they never clash with the Int rank
                // keys used for chart rows. LazyColumn keys must be unique, so duplicate ranks in
                // the response would fail.
                when {
                    ld == null -> item { LovedLoadingItem() }
                    ld.items.isEmpty() -> item { LovedEmptyItem() }
                    else -> items(ld.items, key = { "l${it.rank}" }) { LovedRow(it) }
                }
                item { LovedFooter() }
                // Leaves the builder early so no chart rows or chart footer are added in loved
                // mode.
                return@LazyColumn
            }

            val items: List<ChartItem> = st.data?.items ?: emptyList()
            // The branches are checked in order. An error only replaces the list when there are no
            // items, so a failed refresh keeps showing the old chart.
            when {
                st.loading && st.data == null -> item { ChartLoadingItem() }
                st.error != null && items.isEmpty() -> item { ChartErrorItem(vm, st) }
                items.isEmpty() -> item { ChartEmptyItem() }
                else -> items(items, key = { it.rank }) { ChartRow(it) }
            }
            // The footer is added only when chart rows are shown, not under the loading, error or
            // empty states.
            if (items.isNotEmpty()) item { ChartFooter() }
        }
    }
}

@Composable
internal fun ChartRow(item: ChartItem) {
    val ctx = LocalContext.current
    // For example, artist "A" and title "B" give "A B". With both null the query falls back to
    // text, and if that is also null the query is empty and the row is not clickable.
    val query = listOfNotNull(item.artist, item.title).joinToString(" ").ifBlank { item.text ?: "" }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = query.isNotBlank()) { Links.youtube(ctx, query) }
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Rang
        Text(
            text = item.rank.toString(),
            color = if (item.rank <= 3) StColors.Gold else StColors.Muted,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.End,
            modifier = Modifier.width(30.dp),
        )
        Spacer(Modifier.width(10.dp))
        // Hoes
        StationLogo(item.artUrl, item.artist ?: item.title ?: "?", 48.dp)
        Spacer(Modifier.width(12.dp))
        // Titel + artiest + plays
        Column(Modifier.weight(1f)) {
            Text(
                text = item.title ?: item.text ?: "",
                modifier = Modifier.marquee(),
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The play count is always shown, and the artist is dropped when null. For example, 12
            // plays with no artist gives just the formatted count text, with no separator.
            val sub = listOfNotNull(
                item.artist,
                L.t("{0}× gedraaid", item.plays),
            ).joinToString(" · ")
            Text(
                text = sub,
                style = MaterialTheme.typography.bodySmall,
                color = StColors.Muted,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.marquee(),
            )
        }
        // A "down" badge shows abs(delta), so the number appears without a sign. Any other move
        // value, null included, shows a plain "=" pill.
        Spacer(Modifier.width(8.dp))
        // Positie-badge
        when (item.move) {
            "up" -> Pill("▲ ${item.delta}", StColors.Up, StColors.Up.copy(alpha = 0.12f))
            "down" -> Pill("▼ ${abs(item.delta)}", StColors.Down, StColors.Down.copy(alpha = 0.12f))
            "new" -> Pill(L.t("NIEUW"), StColors.Gold, StColors.Gold.copy(alpha = 0.14f))
            else -> Pill("=")
        }
    }
}

@Composable
internal fun ChartTab(label: String, selected: Boolean, small: Boolean = false, onClick: () -> Unit) {
    // A corner percent of 50 gives fully rounded ends. Clipping comes before background and
    // clickable so the fill and the ripple both follow that shape.
    val shape = RoundedCornerShape(50)
    Text(
        text = label,
        color = if (selected) StColors.OnAccent else StColors.Muted,
        fontWeight = FontWeight.Bold,
        style = if (small) MaterialTheme.typography.labelMedium else MaterialTheme.typography.labelLarge,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) StColors.Teal else Color.White.copy(alpha = 0.06f), shape)
            .focusGlow(shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (small) 12.dp else 16.dp, vertical = if (small) 6.dp else 8.dp),
    )
}

@Composable
internal fun LovedRow(song: LovedSong) {
    // The search query is the song string with " - " replaced by a space, so "Artist - Title"
    // becomes "Artist Title".
    val ctx = LocalContext.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { Links.youtube(ctx, song.song.replace(" - ", " ")) }
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "${song.rank}",
            color = if (song.rank <= 3) StColors.Gold else StColors.Muted,
            fontWeight = FontWeight.ExtraBold,
            style = MaterialTheme.typography.titleMedium,
            textAlign = TextAlign.End,
            modifier = Modifier.width(30.dp),
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The title falls back to the full song string when blank, and the artist line below
            // is left out when the artist is blank.
            Text(
                song.title.ifBlank { song.song }, fontWeight = FontWeight.SemiBold,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.marquee(),
            )
            if (!song.artist.isBlank()) Text(
                song.artist, style = MaterialTheme.typography.bodySmall, color = StColors.Muted,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.marquee(),
            )
        }
        Spacer(Modifier.width(8.dp))
        // The thumbs-down count is appended only when it is above zero. For example, up 5 and down
        // 0 gives just the thumbs-up part.
        Pill(
            "👍 ${song.up}" + (if (song.down > 0) " · 👎 ${song.down}" else ""),
            StColors.TealLight, StColors.Teal.copy(alpha = 0.14f),
        )
    }
}
