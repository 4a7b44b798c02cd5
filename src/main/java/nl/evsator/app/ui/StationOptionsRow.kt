/*
 * Header row for the recently played list, with two chips that flip a shared boolean between list
 * view (false) and cover view (true). The state is passed in, so any other code holding the same
 * MutableState sees the choice at once.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import nl.evsator.app.i18n.L

class StationOptionsRow(private val coverView: MutableState<Boolean>) {
  @Composable
  operator fun LazyItemScope.invoke() {
    Row(
      Modifier
        .fillMaxWidth()
        .padding(start = 20.dp, end = 12.dp, top = 24.dp, bottom = 8.dp),
      horizontalArrangement = Arrangement.Start,
      verticalAlignment = Alignment.CenterVertically,
    ) {
      // Weight 1 lets the title take all leftover width, which pushes both chips to the right end.
      Text(
        L.t("Net gespeeld"),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.weight(1f),
      )
      // Each chip counts as selected exactly when the shared flag matches its value, so only one
      // of the two is highlighted at a time.
      StChip(L.t("Lijst"), selected = !coverView.value, onClick = { coverView.value = false })
      Spacer(Modifier.width(6.dp))
      StChip(L.t("Hoesjes"), selected = coverView.value, onClick = { coverView.value = true })
    }
  }
}
