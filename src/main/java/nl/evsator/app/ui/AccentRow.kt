/*
 * Renders an accent colour picker: a heading, one circular swatch per entry of Accents, and a
 * caption naming the chosen accent. The choice is stored as an index into Accents inside settings.
 * Tapping a swatch sends its index to vm.setAccent, and both the white selection border and the
 * caption read settings.value.accent again on recomposition.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppSettings
import nl.evsator.app.i18n.L

@Composable
internal fun AccentRow(vm: MainViewModel, settings: State<AppSettings>) {
    Text(
        L.t("Accentkleur"),
        Modifier.padding(top = 12.dp, bottom = 8.dp),
        fontWeight = FontWeight.SemiBold,
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The list position i is the value that gets stored, so reordering Accents changes which
        // colour an existing stored index selects.
        Accents.forEachIndexed { i, accent ->
            Box(
                Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(accent.main)
                    .border(3.dp, if (settings.value.accent == i) Color.White else Color.Transparent, CircleShape)
                    .clickable { vm.setAccent(i) },
            )
        }
    }
    // getOrNull handles an index outside Accents, for example 7 when fewer accents exist, by
    // showing an empty caption instead of throwing; in that case no swatch gets the white border
    // either.
    Text(
        Accents.getOrNull(settings.value.accent)?.name ?: "",
        Modifier.padding(top = 6.dp),
        StColors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
}
