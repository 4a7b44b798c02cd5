/*
 * Draws a heart icon, filled and teal when this station's id is in the observed favorites set and
 * outlined and muted otherwise; it only reads the set.
 */
package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

class FavoriteIcon(private val station: Station, private val favorites: State<Set<Int>>) {
  @Composable
  operator fun invoke() {
    // Reading favorites.value during composition redraws the icon whenever the set changes.
    val isFav = station.id in favorites.value
    Icon(
      if (isFav) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
      contentDescription = L.t("Favoriet"),
      tint = if (isFav) StColors.Teal else StColors.Muted,
    )
  }
}
