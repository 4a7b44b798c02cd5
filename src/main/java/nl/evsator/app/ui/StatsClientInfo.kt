/*
 * Shows a timestamp and a user-agent string from a stats object as one muted line and one small
 * line.
 */
package nl.evsator.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

private class StatsClientInfo(private val stats: JsonObject) {

    @Composable
    fun Content() {
        // A missing value still renders, as an empty line; take(16) keeps at most the first 16
        // characters.
        Muted(stats.s("at")?.take(16) ?: "")
        Text(
            stats.s("ua")?.take(110) ?: "",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
