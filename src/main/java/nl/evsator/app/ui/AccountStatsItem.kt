/*
 * Renders a full-width row of four equal-width MiniStat tiles, each summing one field across every
 * stream in the owner response.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.i18n.L

class AccountStatsItem(private val response: OwnerResponse) {
    @Composable
    operator fun invoke() {
        // spacedBy puts 6 dp between tiles, and weight(1f) on each tile splits the remaining width
        // evenly.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
        // A null listener count adds 0, so listener counts of 12, null and 3 give "15".
        MiniStat(
            value = response.streams.sumOf { it.listeners ?: 0 }.toString(),
            label = L.t("luisteraars"),
            modifier = Modifier.weight(1f),
        )
        // Shows online streams over all streams. For example, 2 of 5 live gives "2/5", and an
        // empty list gives "0/0".
        MiniStat(
            value = "${response.streams.count { it.isOnline }}/${response.streams.size}",
            label = L.t("live"),
            modifier = Modifier.weight(1f),
        )
        MiniStat(
            value = response.streams.sumOf { it.listens24h }.toString(),
            label = L.t("geluisterd 24u"),
            modifier = Modifier.weight(1f),
        )
        MiniStat(
            value = response.streams.sumOf { it.votesPeriod }.toString(),
            label = L.t("stemmen"),
            modifier = Modifier.weight(1f),
        )
        }
    }
}
