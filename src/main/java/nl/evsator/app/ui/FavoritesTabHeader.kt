/*
 * Shows one header line above the favourites list, with a count of the stations that are live out
 * of the total.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

internal class FavoritesTabHeader(
  private val favStations: List<Station>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
  ) {
    // The online count and the list size follow the pattern as its first and second arguments, in
    // the order of {0} and {1}. For example, 5 stations with 2 online pass 2 and 5, and an empty
    // list passes 0 and 0. count walks the whole list on every recomposition.
    Text(text = L.t("{0} van {1} nu live", favStations.count {
        it.isOnline
      }, favStations.size), style = MaterialTheme.typography.labelMedium, color = StColors.muted,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
  }
}
