/*
 * Draws one station tile for a lazy row. Content takes an index, reads that station from items,
 * and stacks its logo with status overlays above a single-line name. A tap passes the whole
 * Station to onClick. The station whose id equals currentId gets both the ring and the lighter
 * label colour. Content is an extension on LazyItemScope, so it is called from inside a lazy
 * list's item block.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.Station

class LogoRowItemContent(
    private val items: List<Station>,
    private val onClick: (Station) -> Unit,
    private val currentId: Int?,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // items is indexed directly, so index must lie in 0 until items.size, or this lookup
        // throws IndexOutOfBoundsException.
        val station = items[index]
        Column(
            modifier = Modifier
                .width(72.dp)
                .focusGlow()
                .clickable { onClick(station) },
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // TopStart only places the logo; the dot and the badge set their own align modifiers,
            // which puts the dot top-right and the badge bottom-left over the 64 dp logo.
            Box(contentAlignment = Alignment.TopStart) {
                StationLogo(
                    logoUrl = station.logoUrl,
                    name = station.name,
                    size = 64.dp,
                    // The selected channel keeps a static teal ring.
                    modifier = if (currentId == station.id)
                        Modifier.border(2.dp, StColors.teal, RoundedCornerShape(13.dp))
                    else Modifier,
                )
                Box(modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)) {
                    LiveDot(station.isOnline)
                }
                if (station.camLive) CamBadge(modifier = Modifier.align(Alignment.BottomStart).padding(3.dp))
            }
            Spacer(Modifier.height(4.dp))
            // The colour repeats the ring's currentId == station.id test, so the label and the
            // logo are highlighted together; maxLines 1 keeps long names from wrapping in the 72
            // dp column.
            Text(
                text      = station.name,
                modifier  = Modifier.marquee(),
                style     = MaterialTheme.typography.labelSmall,
                color     = if (currentId == station.id) StColors.tealLight else MaterialTheme.colorScheme.onBackground,
                maxLines  = 1,
                overflow  = TextOverflow.Ellipsis,
            )
        }
    }
}
