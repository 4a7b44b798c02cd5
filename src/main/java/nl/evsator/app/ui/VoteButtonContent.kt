/*
 * Fills a vote button's row with a thumbs-up icon and a label showing either "vote" or a countdown
 * until voting opens again.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import nl.evsator.app.i18n.L

class VoteButtonContent(private val locked: Boolean, private val lockedUntil: Long?, private val now: MutableLongState) {
  @Composable
  operator fun RowScope.invoke() {
    Icon(Icons.Filled.ThumbUp, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    // When locked, lockedUntil must be non-null or the !! throws. The time left is lockedUntil
    // minus now (e.g. 9000 - 3000 = 6000 goes to formatLeft). Reading now here refreshes the label
    // as it changes.
    Text(
      if (locked) L.t("Weer over {0}", formatLeft(lockedUntil!! - now.longValue)) else L.t("Stem"),
    )
  }
}
