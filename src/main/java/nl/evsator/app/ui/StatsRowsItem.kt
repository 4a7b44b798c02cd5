/*
 * Lays out eight number tiles from a stats JSON object in three rows, separated by 8.dp spacers.
 * The rows show installs and downloads with their weekly gains, active counts for today, 7 and 30
 * days, then 7-day listens, camera views and logged-in users. Each Stat call gets the number as
 * text, a translated label, an optional second line and an equal-weight modifier.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.serialization.json.JsonObject

import nl.evsator.app.i18n.L

private class StatsRowsItem(private val stats: JsonObject) {

    @Composable
    fun LazyItemScope.Content() {
        // With weight(1f) on both tiles, each takes half the width left after the single 8.dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The second line puts new_7d into the +{0} placeholder, so 5 reads as +5 next to the
            // week text.
            Stat(
                stats.i("installs").toString(),
                L.t("installaties"),
                L.t("+{0} deze week", stats.i("new_7d")),
                Modifier.weight(1f),
            )
            Stat(
                stats.i("downloads").toString(),
                L.t("downloads"),
                L.t("+{0} deze week", stats.i("downloads_7d")),
                Modifier.weight(1f),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Passing null for the second line leaves these three activity tiles with only a
            // number and label.
            Stat(stats.i("active_today").toString(), L.t("actief vandaag"), null, Modifier.weight(1f))
            Stat(stats.i("active_7d").toString(), L.t("actief 7 dagen"), null, Modifier.weight(1f))
            Stat(stats.i("active_30d").toString(), L.t("actief 30 dagen"), null, Modifier.weight(1f))
        }
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Three weight(1f) tiles split the row into thirds after its two 8.dp gaps.
            Stat(
                stats.i("plays_7d").toString(),
                L.t("keer geluisterd"),
                L.t("7 dagen"),
                Modifier.weight(1f),
            )
            Stat(
                stats.i("cam_7d").toString(),
                L.t("keer live cam"),
                L.t("7 dagen"),
                Modifier.weight(1f),
            )
            // The eigenaar/dj line matches the anonymity note, where only owners and deejays
            // appear with names.
            Stat(
                stats.i("logged_in").toString(),
                L.t("met login"),
                L.t("eigenaar/dj"),
                Modifier.weight(1f),
            )
        }
    }
}
