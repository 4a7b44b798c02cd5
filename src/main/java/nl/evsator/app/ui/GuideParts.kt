/*
 * Small stateless building blocks for the programme guide: a labelled filter chip, a grey skeleton
 * shown during the first load, and an error banner with a retry button.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import nl.evsator.app.i18n.L

/** Filterchip met een tekstlabel (gids: favorieten / herinneringen). */
@Composable
fun FilterChip(selected: Boolean, onClick: () -> Unit, label: String) {
    // StChip takes the label first, so the arguments are passed on in a different order.
    StChip(label, selected, onClick)
}

/** Grijze plaatsvervangers voor programmaregels zolang de gids de eerste keer laadt. */
@Composable
fun ScheduleSkeleton() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        // There are always six placeholder rows, whatever the screen height.
        repeat(6) {
            Row(Modifier.padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // A narrow box stands in for the time and a weighted box for the title, both white
                // at 8 % opacity.
                Box(Modifier.width(42.dp).height(14.dp).clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.08f)))
                Spacer(Modifier.width(16.dp))
                Box(Modifier.weight(1f).height(14.dp).clip(RoundedCornerShape(4.dp)).background(Color.White.copy(alpha = 0.08f)))
            }
        }
    }
}

/** Foutmelding (bijv. geen internet) met een knop om het opnieuw te proberen. */
@Composable
fun OfflineBanner(msg: String?, onRetry: () -> Unit, modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = StColors.down.copy(alpha = 0.12f)) {
        Row(Modifier.padding(start = 14.dp, end = 4.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // A null message shows as empty text, but the retry button stays. weight(1f) keeps the
            // button at the row's end.
            Text(msg ?: "", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            TextButton(onClick = onRetry) { Text(L.t("Opnieuw proberen")) }
        }
    }
}
