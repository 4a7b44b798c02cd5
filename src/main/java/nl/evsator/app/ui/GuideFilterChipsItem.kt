/*
 * Draws the guide header, with a title, a subtitle and two filter chips that flip the shared
 * onlyFavs and onlyBells flags. The flags are MutableState values owned by the caller, so a tap
 * here recomposes every reader of them, such as the empty-message item, with no other wiring.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.i18n.L

/**
 * The parameters come favourites first, the reverse of GuideEmptyMessageItem, so check the order
 * or use named arguments when building both from the same states.
 */
internal class GuideFilterChipsItem(
    private val onlyFavs: MutableState<Boolean>,
    private val onlyBells: MutableState<Boolean>,
) {

    @Composable
    fun LazyItemScope.Content() {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(
                text = L.t("Gids"),
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.ExtraBold,
            )
            Text(
                text = L.t("Programma's op alle stations, nu en de komende 24 uur"),
                style = MaterialTheme.typography.bodyMedium,
                color = StColors.tealLight,
            )
            Spacer(Modifier.height(10.dp))
            Row {
                // Each chip toggles only its own flag, so both filters can be active at the same
                // time.
                FilterChip(
                    selected = onlyFavs.value,
                    onClick = { onlyFavs.value = !onlyFavs.value },
                    label = { Text("❤️ ${L.t("Favorieten")}") },
                )
                Spacer(Modifier.width(8.dp))
                FilterChip(
                    selected = onlyBells.value,
                    onClick = { onlyBells.value = !onlyBells.value },
                    label = { Text("🔔 ${L.t("Herinneringen")}") },
                )
            }
        }
    }
}
