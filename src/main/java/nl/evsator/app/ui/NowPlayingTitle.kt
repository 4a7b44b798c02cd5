/*
 * Shows a bold heading built from the current search query, with 16dp side padding and 6dp top and
 * bottom padding.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.Filters
import nl.evsator.app.i18n.L

// A bold heading showing the current (trimmed) free-text query,
// "🎵 Draait nu of net: “<query>”".
@Composable
private fun LazyItemScope.NowPlayingTitle(filters: State<Filters>) {
    // Reading filters.value here makes the heading recompose whenever the filters state changes.
    // Trimming turns "  jazz " into "jazz", and a query of only spaces leaves the quotes empty.
    val s = filters.value.query.trim()
    // The trimmed query is passed next to a template that contains the {0} slot.
    Text(
        L.t("🎵 Draait nu of net: “{0}”", s),
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
    )
}
