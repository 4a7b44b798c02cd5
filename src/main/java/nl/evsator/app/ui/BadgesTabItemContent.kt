/*
 * Draws one row of badge cards for a lazy list: invoke takes the row at index from items and gives
 * each badge an equal share of the width. A badge's earned flag sets the card colour, icon opacity
 * and name colour. It also chooses between a progress bar with a have/need count and a single
 * earned label.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.Badge
import nl.evsator.app.i18n.L

class BadgesTabItemContent(
  private val items: List<List<Badge>>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // index must lie in 0 until items.size; get throws for any other value.
    val rowBadges = items.get(index)
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(10.dp),
      verticalAlignment = Alignment.Top
    ) {
      // Each card has weight 1, so the cards split the width left after the 10dp gaps equally; two
      // badges get half the row each.
      rowBadges.forEach { badge ->
        Surface(modifier = Modifier.weight(1f), shape = RoundedCornerShape(14.dp), color = if
            (badge.earned) StColors.teal.copy(alpha = 0.16f) else StColors.surface) {
          Column(modifier = Modifier.padding(12.dp)) {
            // Earned icons draw at full opacity and unearned ones at 35%, so the two kinds differ
            // at a glance.
            Text(text = badge.icon, style = MaterialTheme.typography.headlineMedium, modifier =
                Modifier.alpha(if (badge.earned) 1f else 0.35f))
            Text(text = badge.name, color = if (badge.earned) StColors.tealLight else Color.White,
                fontWeight = FontWeight.Bold)
            Text(text = badge.how, style = MaterialTheme.typography.labelSmall, color =
                StColors.muted, maxLines = 2)
            if (!badge.earned) {
              // The bar shows have divided by need as a float, clamped to 0..1: have 3 of need 4
              // gives 0.75, and have 6 of need 4 gives 1.
              LinearProgressIndicator(progress = {
                  (badge.have.toFloat() / badge.need).coerceIn(0f, 1f)
                }, modifier =
                  Modifier.fillMaxWidth().padding(top = 6.dp), color = StColors.teal, trackColor =
                  StColors.surfaceHigh)
              // minOf caps the shown count at need, so have 6 of need 4 reads 4 / 4 and matches
              // the full bar.
              Text(text = "${minOf(badge.have, badge.need)} / ${badge.need}", style =
                  MaterialTheme.typography.labelSmall, color = StColors.muted)
            }
            else {
              Text(text = L.t("✓ Verdiend"), style =
                  MaterialTheme.typography.labelSmall, color = StColors.tealLight, modifier =
                  Modifier.padding(top = 4.dp))
            }
          }
        }
      }
      // A lone badge in the last row keeps the width of half a row
      if (rowBadges.size == 1) {
        Spacer(Modifier.weight(weight = 1f))
      }
    }
  }
}
