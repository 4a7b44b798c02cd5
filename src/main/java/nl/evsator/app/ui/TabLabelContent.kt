/*
 * Renders a tab's label as one unwrapped line at 11sp with no letter spacing.
 */
package nl.evsator.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun TabLabelContent(tab: Tab) {
    // Text that does not fit is clipped rather than ellipsized, so long labels are cut at the item
    // edge.
    Text(
        tab.label,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, letterSpacing = 0.sp),
        overflow = TextOverflow.Clip,
        softWrap = false,
        maxLines = 1,
    )
}
