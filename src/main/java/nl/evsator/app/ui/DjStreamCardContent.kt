/*
 * Draws the inside of a DJ's station card and names RequestsOpenAction as its tap handler through
 * a type alias. The content itself has no click handling or surface.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.DjStream
import nl.evsator.app.i18n.L

/** The tap on a DJ's station card opens its requests; RequestsOpenAction does exactly that. */
internal typealias DjRequestsClick = RequestsOpenAction

/** Inside of a DJ's station card: logo, name and the open requests. */
@Composable
fun DjStreamCardContent(st: DjStream) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        StationLogo(st.logoUrl, st.name, 40.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(st.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The off mode wins over the count. With mode "off" and 3 open requests the line reads
            // "verzoekjes uit". Otherwise 3 open requests show "Verzoekjes (3)" and 0 show plain
            // "Verzoekjes".
            Text(
                if (st.requestsMode == "off") L.t("verzoekjes uit")
                else if (st.requestsOpen > 0) L.t("Verzoekjes ({0})", st.requestsOpen) else L.t("Verzoekjes"),
                color = StColors.muted, style = MaterialTheme.typography.bodySmall,
            )
        }
        // The live badge needs camMode to equal "live" exactly, and any other value shows nothing.
        if (st.camMode == "live") Pill(L.t("🔴 LIVE CAM"), Color.White, Color(0xFFDC2626))
    }
}
