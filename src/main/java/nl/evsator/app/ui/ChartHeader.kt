/*
 * Renders the chart header inside a lazy list item: a title, a subtitle built from the loaded
 * chart data, and tab rows that write the user's choices into the loved and days states. Those two
 * states are passed in, so the header only reads and sets them, and any recomposition follows from
 * their changes.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.LoadState
import nl.evsator.app.data.ChartResponse
import nl.evsator.app.i18n.L

private class ChartHeader(
    private val st: State<LoadState<ChartResponse>>,
    private val loved: MutableState<Boolean>,
    private val days: MutableState<Int>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(L.t("Hitlijst"), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold)
            // data stays null until the load state carries a response, and the subtitle then falls
            // back to the fixed seven-day text.
            val data = st.value.data
            // listOfNotNull drops a null period, so a period with a station count joins the two
            // parts with " · ", while a null period leaves only the station text.
            Text(
                text = data?.let { listOfNotNull(it.period, L.t("{0} stations", it.stationCount)).joinToString(" · ") }
                    ?: L.t("Meest gedraaid op alle stations, afgelopen 7 dagen"),
                style = MaterialTheme.typography.bodyMedium,
                color = StColors.tealLight,
            )

            // One row switches between most played and most loved; the period tabs
            // below only appear on the loved view.
            Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ChartTab(
                    label = L.t("🔥 Meest gedraaid"),
                    selected = !loved.value,
                    onClick = { loved.value = false },
                )
                ChartTab(
                    label = L.t("👍 Geliefd"),
                    selected = loved.value,
                    onClick = { loved.value = true },
                )
            }
            // Switching back to most played hides this row but does not reset days, so the earlier
            // period choice is kept.
            if (loved.value) {
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Selection compares against exactly 7 and 30, so any other days value leaves
                    // both period tabs unselected.
                    ChartTab(
                        label = L.t("Deze week"),
                        selected = days.value == 7,
                        small = true,
                        onClick = { days.value = 7 },
                    )
                    ChartTab(
                        label = L.t("Deze maand"),
                        selected = days.value == 30,
                        small = true,
                        onClick = { days.value = 30 },
                    )
                }
            }
        }
    }
}
