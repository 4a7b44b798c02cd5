/*
 * Small card-style building blocks: a clickable tile with an optional count badge, a figure card,
 * and a name header. They take their colours from cardColor() and StColors, so they follow the
 * app's scheme. None of them holds state, and QuickTile reports taps only through onClick.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Square-ish shortcut tile: an emoji over a short label; [accent] tints it, [badge] > 0 shows a count. */
@Composable
fun QuickTile(
    emoji: String,
    label: String,
    modifier: Modifier = Modifier,
    accent: Color? = null,
    badge: Int = 0,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // One shape serves both the border and the Surface, so the border follows the rounded corners.
    val shape = RoundedCornerShape(14.dp)
    // selected wins over accent, so a selected tile is teal at 22% alpha whatever accent is. With
    // neither, it gets the card colour.
    val bg = when {
        selected -> StColors.teal.copy(alpha = 0.22f)
        accent != null -> accent.copy(alpha = 0.20f)
        else -> cardColor()
    }
    // The border is full teal when the tile is selected. Otherwise it uses the accent, or white
    // when there is none, at 10% alpha.
    Surface(
        modifier = modifier
            .border(1.dp, if (selected) StColors.teal else (accent ?: Color.White).copy(alpha = 0.10f), shape)
            .clickable(onClick = onClick),
        shape = shape,
        color = bg,
    ) {
        // The Box lets the badge overlay the top-end corner without taking any space in the
        // column.
        Box {
            Column(Modifier.fillMaxWidth().padding(vertical = 10.dp, horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(emoji, fontSize = 22.sp)
                // The label stays on one line and ends in an ellipsis. Unspecified keeps the
                // theme's text colour when the tile is not selected.
                Text(label, style = MaterialTheme.typography.labelSmall, maxLines = 1, overflow = TextOverflow.Ellipsis,
                    textAlign = TextAlign.Center, color = if (selected) StColors.tealLight else Color.Unspecified)
            }
            // A badge of zero or less is hidden; a badge of 3 shows the pill "3" in white on
            // StColors.down.
            if (badge > 0) Box(Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                Pill(badge.toString(), Color.White, StColors.down)
            }
        }
    }
}

/** A small figure with its caption underneath. */
@Composable
fun MiniStat(value: String, label: String, modifier: Modifier = Modifier) {
    Surface(modifier, shape = RoundedCornerShape(12.dp), color = cardColor()) {
        Column(Modifier.padding(horizontal = 8.dp, vertical = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // A value that is too wide is clipped (the default overflow), while the label below
            // ends in an ellipsis.
            Text(value, fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleMedium, maxLines = 1)
            Text(label, color = StColors.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
    }
}

/** The account's name with its roles on one line underneath. */
@Composable
fun CompactHeader(username: String, subtitleBits: List<String>) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp)) {
        Text(username, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.ExtraBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // With no roles the subtitle line is left out; the roles "a" and "b" show as "a · b".
        if (subtitleBits.isNotEmpty())
            Text(subtitleBits.joinToString(" · "), color = StColors.muted, style = MaterialTheme.typography.bodySmall)
    }
}
