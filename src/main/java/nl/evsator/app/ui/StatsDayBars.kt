/*
 * Draws the per-day bars by passing the stats object's per_day array to DayBars.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

private class StatsDayBars(private val stats: JsonObject) {

    @Composable
    fun LazyItemScope.Content() {
        DayBars(stats.arr("per_day"))
    }
}
