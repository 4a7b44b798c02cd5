/*
 * Builds the parts of the chart screen's list: a header with the two list tabs and, for the loved
 * list, a period row, plus loading, error, empty and footer items for both lists. The caller owns
 * the loved flag and the day count and gets changes back through onLoved and onDays. The header
 * reads the loaded response only for its subtitle. Loading and footer items of both lists go
 * through the same two private helpers.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.LoadState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ChartResponse
import nl.evsator.app.i18n.L

/** Kop van de hitlijst: titel, periode en de tabs meest gedraaid / geliefd (met periode). */
@Composable
fun ChartTabs(st: LoadState<ChartResponse>, loved: Boolean, days: Int, onLoved: (Boolean) -> Unit, onDays: (Int) -> Unit) {
    Column(modifier = Modifier.padding(16.dp)) {
        Text(L.t("Hitlijst"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
        val data = st.data
        // The subtitle joins period and station count with " · ". listOfNotNull drops a null
        // period, so a response with no period and 12 stations shows only the station count. When
        // st has no data, the fixed text is shown instead.
        Text(
            text = data?.let { listOfNotNull(it.period, L.t("{0} stations", it.stationCount)).joinToString(" · ") }
                ?: L.t("Meest gedraaid op alle stations, afgelopen 7 dagen"),
            style = MaterialTheme.typography.bodyMedium,
            color = StColors.tealLight,
        )
        Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One tab tests !loved and the other tests loved, so exactly one is selected at any
            // time.
            ChartTab(label = L.t("🔥 Meest gedraaid"), selected = !loved, onClick = { onLoved(false) })
            ChartTab(label = L.t("👍 Geliefd"), selected = loved, onClick = { onLoved(true) })
        }
        // The week/month row exists only for the loved list.
        if (loved) {
            Row(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Selection compares days with exactly 7 and 30, so any other value leaves both
                // small tabs unselected.
                ChartTab(label = L.t("Deze week"), selected = days == 7, small = true, onClick = { onDays(7) })
                ChartTab(label = L.t("Deze maand"), selected = days == 30, small = true, onClick = { onDays(30) })
            }
        }
    }
}

@Composable
private fun ListLoading() {
    Box(Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = StColors.teal)
    }
}

@Composable
private fun ListFooter(text: String) {
    Text(
        text,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
        color = StColors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
fun ChartLoadingItem() = ListLoading()

@Composable
fun LazyItemScope.ChartErrorItem(vm: MainViewModel, st: LoadState<ChartResponse>) {
    // rememberUpdatedState keeps one State across recompositions and updates its value, so the
    // content object always reads the newest st. The object is then invoked with this item scope.
    ChartErrorItemContent(vm, rememberUpdatedState(st)).invoke(this)
}

@Composable
fun ChartEmptyItem() = CenterMessage(L.t("Nog geen hitlijst beschikbaar."))

@Composable
fun ChartFooter() = ListFooter(L.t("Tik op een nummer om het op YouTube te zoeken."))

@Composable
fun LovedLoadingItem() = ListLoading()

@Composable
fun LovedEmptyItem() = CenterMessage(L.t("Nog geen duimpjes in deze periode."))

@Composable
fun LovedFooter() = ListFooter(L.t("Gekozen door luisteraars met een duimpje bij het nummer dat speelt (app en website). Telt vanaf 3 duimpjes; duimpjes omlaag gaan eraf."))
