/*
 * Shows the number of stations in the current list as a muted label row in a lazy list.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

internal class StationCountLabel(
    private val list: State<List<Station>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading list.value here ties the label to the list state, and the list size fills the
        // {0} placeholder.
        Text(
            L.t("{0} stations", list.value.size),
            Modifier.padding(16.dp, 6.dp),
            color = StColors.muted,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}
