package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

// Icon content of the favorite toggle in a station row.
internal fun stationRowFavoriteIcon(
    isFavorite: Boolean,
): @Composable () -> Unit = {
    Icon(
        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
        contentDescription = if (isFavorite) L.t("Uit favorieten") else L.t("Aan favorieten toevoegen"),
        tint = if (isFavorite) StColors.Teal else StColors.Muted,
    )
}
