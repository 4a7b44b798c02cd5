/*
 * Draws the header of the history list: a song count that takes the spare width and, unless the
 * saved-only filter is on, a clear button. The button clears nothing itself. It only sets
 * confirmClear to true, so the caller that shares this state must ask for confirmation and do the
 * clearing.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.HeardSong
import nl.evsator.app.i18n.L

// Kop van de geschiedenislijst met het aantal nummers en een knop die om bevestiging van wissen vraagt
class HistoryHeaderItem(
    private val history: List<HeardSong>,
    private val onlySaved: MutableState<Boolean>,
    private val confirmClear: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // history.size fills the {0} placeholder, and weight(1f) lets the count take the free
            // width so the button sits at the right edge.
            Text(
                text = L.t("{0} nummers", history.size),
                color = StColors.muted,
                style = MaterialTheme.typography.labelMedium,
                modifier = Modifier.weight(1f)
            )
            // While onlySaved is true the header shows no clear button.
            if (!onlySaved.value) {
                TextButton(
                    onClick = { confirmClear.value = true },
                    content = { Text(L.t("Wissen")) }
                )
            }
        }
    }
}
