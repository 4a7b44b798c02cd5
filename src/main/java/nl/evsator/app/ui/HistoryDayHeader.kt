/*
 * Draws the day label that heads each group in the history list, as bold text in
 * StColors.tealLight.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Dagkop in de geschiedenislijst */
class HistoryDayHeader(private val day: String) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // A top padding of 12dp and a bottom padding of 4dp keep the label closer to the entries
        // below it than to those above.
        Text(
            text = day,
            color = StColors.tealLight,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 16.dp, end = 0.dp, top = 12.dp, bottom = 4.dp)
        )
    }
}
