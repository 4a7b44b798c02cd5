/*
 * Renders the contest screen from the view model's contest state and vote locks, both collected as
 * lifecycle-aware state. It calls vm.loadContest(true) on first composition, on pull-to-refresh
 * and on retry. It then lays out a header, an optional winner banner and one of loading, error,
 * empty or standings content in a single lazy list. Tapping the banner or a row passes the station
 * id to onOpen, and voting goes through vm.vote.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

/**
 * "Station van de week" contest screen: header with period and days left,
 * the current winner, and the standings with voting per station.
 */
@Composable
fun ContestScreen(vm: MainViewModel, onOpen: (Int) -> Unit) {
    val contest by vm.contest.collectAsStateWithLifecycle()
    val voteLocks by vm.voteLocks.collectAsStateWithLifecycle()
    // Read once per recomposition rather than held as state, so the lock minutes only change when
    // something else recomposes the screen.
    val nowSec = System.currentTimeMillis() / 1000
    // The Unit key makes this run once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.loadContest(true) }
    val d = contest.data

    // The pull indicator shows only when data already exists, so a first load without data shows
    // LoadingItem instead of both spinners.
    PullToRefreshBox(
        isRefreshing = contest.loading && d != null,
        onRefresh = { vm.loadContest(true) },
        modifier = Modifier.fillMaxSize(),
    ) {
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 16.dp)) {
            item {
                Column(Modifier.padding(16.dp)) {
                    Text(d?.title ?: L.t("Station van de week"),
                        style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
                    // listOfNotNull drops a null period, so the line is then only the days-left
                    // text; exactly 1 day uses "dag", any other count uses "dagen".
                    d?.let { c ->
                        Text(
                            listOfNotNull(
                                c.period,
                                L.t("nog {0} {1}", c.daysLeft, if (c.daysLeft == 1) "dag" else "dagen"),
                            ).joinToString(" · "),
                            style = MaterialTheme.typography.bodyMedium,
                            color = StColors.tealLight,
                        )
                        Text(
                            L.t("Open een station en tik op Stem. Je kunt 1× per 24 uur per station stemmen."),
                            style = MaterialTheme.typography.bodySmall, color = StColors.muted,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
            }
            val winner = d?.winner
            // The banner is independent of the when below, so it stays visible during loading or
            // after an error.
            if (winner != null) item { WinnerBanner(winner) { onOpen(winner.id) } }
            when {
                // Loading and error replace the list only when there is no data, so cached
                // standings keep showing during a refresh or after a failed reload.
                contest.loading && d == null -> item { LoadingItem() }
                contest.error != null && d == null -> item {
                    ErrorItem(contest.error!!, onRetry = { vm.loadContest(true) })
                }
                // This also covers d being null when neither loading nor error applies.
                d?.standings.isNullOrEmpty() -> item { EmptyStandings() }
                else -> {
                    item { StandingsHeader() }
                    // Items are keyed by station id, so ids must be unique within standings; the
                    // rank is the list position plus one.
                    itemsIndexed(d?.standings.orEmpty(), key = { _, s -> s.id }) { i, st ->
                        ContestRow(
                            rank = i + 1,
                            station = st,
                            // voteLocks holds the epoch second until which voting is locked
                            lockMinutes = ((voteLocks[st.id] ?: 0L) - nowSec).coerceAtLeast(0L) / 60,
                            onClick = { onOpen(st.id) },
                            onVote = { vm.vote(st.id) },
                        )
                    }
                }
            }
        }
    }
}
