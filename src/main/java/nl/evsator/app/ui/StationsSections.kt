package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.Filters
import nl.evsator.app.MainViewModel
import nl.evsator.app.StationsState
import nl.evsator.app.data.Category
import nl.evsator.app.data.GzInfo
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState

// The smaller items of the stations list (StationsListContent) that no other file holds.

/** Heading above the song hits: which stations play (or just played) the searched song. */
@Composable
internal fun SongHitsHeader(filters: State<Filters>) {
    SectionTitle(L.t("🎵 Draait nu of net: “{0}”", filters.value.query.trim()))
}

/** "Jouw favorieten": title, how many of them are live, and a row of logos that play on tap. */
@Composable
internal fun LazyItemScope.FavoritesSection(favs: List<Station>, vm: MainViewModel, player: State<PlayerState>) {
    SectionTitle(L.t("♥ Jouw favorieten"))
    FavoritesTabHeader(favs).invoke(this)
    LogoRowSection(favs, vm, player)
}

/** Recently played stations as a row of logos that play on tap. */
@Composable
internal fun RecentSection(recent: List<Station>, vm: MainViewModel, player: State<PlayerState>) {
    SectionTitle(L.t("Laatst geluisterd"))
    LogoRowSection(recent, vm, player)
}

/** Stations like your favourites, as a row of logos that play on tap. */
@Composable
internal fun RecommendationsSection(recs: List<Station>, vm: MainViewModel, player: State<PlayerState>) {
    SectionTitle(L.t("✨ Aanbevolen voor jou"))
    LogoRowSection(recs, vm, player)
}

/** Horizontal row of station logos; a tap plays or pauses the station, the current one is ringed. */
@Composable
private fun LogoRowSection(list: List<Station>, vm: MainViewModel, player: State<PlayerState>) {
    val content = LogoRowItemContent(list, { s -> vm.playOrToggle(s) }, player.value.stationId)
    LazyRow(
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        items(list.size, key = { i -> "l" + list[i].id }) { i ->
            with(content) { Content(i) }
        }
    }
}

/** Geheime-zender bar: listeners and stations on air right now. */
@Composable
internal fun GzBarSection(gz: GzInfo) {
    Text(
        L.t("📡 Nu {0} luisteraars bij {1} zenders in de lucht", gz.listeners, gz.online),
        Modifier.fillMaxWidth().padding(16.dp, 6.dp).clip(RoundedCornerShape(12.dp))
            .background(StColors.teal.copy(alpha = 0.2f)).padding(12.dp),
        color = StColors.tealLight,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = FontWeight.Bold,
    )
}

/** Shown while the first station list is loading. */
@Composable
internal fun LoadingSection() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = StColors.teal)
    }
}

/** The load error with a retry button. */
@Composable
internal fun ErrorSection(vm: MainViewModel, state: State<StationsState>) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        CenterMessage(state.value.error ?: "")
        Button(onClick = { vm.refresh() }) { with(RetryButtonLabel) { invoke() } }
    }
}

/** No station matches the filters; with only-favourites on and no favourites, says how to add one. */
@Composable
internal fun EmptyStateSection(filters: State<Filters>, favorites: State<Set<Int>>) {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        CenterMessage(
            if (filters.value.onlyFavorites && favorites.value.isEmpty()) L.t("Nog geen favorieten. Tik op het hartje bij een station.")
            else L.t("Geen stations gevonden.")
        )
        if (filters.value.query.isNotBlank()) {
            Text(L.t("tip: zoek op frequentie, bijv. 97.3"), color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The "all categories" entry of the category dropdown, with the live count of all stations. */
@Composable
internal fun StationsDropdownAllLabel(liveSuffix: (Int) -> String, liveAll: Int, current: Category?) {
    Text(L.t("Alle categorieën") + liveSuffix(liveAll), fontWeight = if (current == null) FontWeight.Bold else null)
}

/** Chips and buttons that wrap onto the next line when the row is full. */
@Composable
internal fun WrapRow(content: @Composable FlowRowScope.() -> Unit) {
    FlowRow(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        content = content,
    )
}
