/*
 * Renders one station the user owns as a card whose header can fold a detail section open and
 * shut, and supplies the small click objects that the card's buttons call. The header always shows
 * the logo, live dot, name and a status line. The four figures and the action buttons appear only
 * while open is true. Each internal class below holds one OwnerStream together with a callback,
 * view model, base or context. Its no-argument invoke forwards the tap to an action object or to
 * the view model, so the card's buttons can take plain () -> Unit values.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.OwnerStream
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

/**
 * Card of one own station in the studio hub: logo, name and live state; when [open], its figures
 * and the buttons for stats, manage, camera, broadcasting, requests, the web studio, sharing and
 * alerts. A null [onToggle] means the card cannot collapse.
 */
@Composable
fun OwnerStationCard(
    station: OwnerStream,
    open: Boolean,
    onToggle: (() -> Unit)?,
    onOpenStats: () -> Unit,
    onManage: () -> Unit,
    onViewCam: () -> Unit,
    onGoLive: () -> Unit,
    onViewRequests: () -> Unit,
    onOpenStudio: () -> Unit,
    onOpenStudioAlt: () -> Unit,
    onShare: () -> Unit,
    cam: Station?,
    isLive: Boolean,
    onToggleAlerts: () -> Unit,
) {
    Surface(Modifier.fillMaxWidth(), shape = AppLook.cardShape, color = cardColor()) {
        Column(Modifier.padding(12.dp)) {
            // Only a card with an onToggle can be tapped open or shut. With null, the header row
            // ignores taps and, further down, no chevron is drawn.
            Row(
                Modifier.fillMaxWidth().then(if (onToggle != null) Modifier.clickable(onClick = onToggle) else Modifier),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StationLogo(station.logoUrl, station.name, 44.dp)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LiveDot(station.isOnline)
                        Spacer(Modifier.width(6.dp))
                        Text(station.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    // Null parts are dropped, and a blank nowPlaying is turned into null first, so
                    // no empty piece or stray separator appears; an online station with 12
                    // listeners and a blank song gives "Live · 12 luisteraars" before translation.
                    val line = listOfNotNull(
                        if (station.isOnline) L.t("Live") else L.t("Offline"),
                        station.listeners?.let { "$it " + L.t("luisteraars") },
                        station.nowPlaying?.takeIf { it.isNotBlank() },
                    ).joinToString(" · ")
                    Text(line, color = StColors.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                        overflow = TextOverflow.Ellipsis)
                }
                // isLive is checked first, so at most one red pill shows, even when a cam is also
                // present.
                if (isLive) Pill(L.t("🔴 Je bent live"), Color.White, Color(0xFFDC2626))
                else if (cam != null) Pill(L.t("🔴 LIVE CAM"), Color.White, Color(0xFFDC2626))
                if (onToggle != null) Icon(if (open) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore, null, tint = StColors.muted)
            }
            if (open) {
                Spacer(Modifier.height(10.dp))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MiniStat(station.listens24h.toString(), L.t("geluisterd 24u"), Modifier.weight(1f))
                    MiniStat(station.votesPeriod.toString(), L.t("stemmen"), Modifier.weight(1f))
                    // With requests switched off, a dash replaces the open count and the label
                    // says requests are off.
                    MiniStat(if (station.requestsMode == "off") "–" else station.requestsOpen.toString(),
                        if (station.requestsMode == "off") L.t("verzoekjes uit") else L.t("verzoekjes"), Modifier.weight(1f))
                    // toInt drops the fraction instead of rounding, so 99.7 shows as 99%; a
                    // missing value shows a dash.
                    MiniStat(station.uptime7d?.let { "${it.toInt()}%" } ?: "–", L.t("uptime 7d"), Modifier.weight(1f))
                }
                Spacer(Modifier.height(8.dp))
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    CardAction(L.t("Cijfers"), onOpenStats)
                    CardAction(L.t("Beheer"), onManage)
                    CardAction(L.t("Live met camera"), onViewCam)
                    CardAction(L.t("Uitzenden"), onGoLive)
                    // The requests button is hidden when the mode is "off". Its label carries the
                    // open count only when that count is above zero.
                    if (station.requestsMode != "off") CardAction(
                        if (station.requestsOpen > 0) L.t("Verzoekjes ({0})", station.requestsOpen) else L.t("Verzoekjes"),
                        onViewRequests)
                    CardAction(L.t("✏️ Gegevens"), onOpenStudio)
                    CardAction(L.t("Deejays"), onOpenStudioAlt)
                    CardAction(L.t("Deel de link"), onShare)
                    CardAction(L.t("🔔 Meldingen"), onToggleAlerts)
                }
            }
        }
    }
}

@Composable
private fun CardAction(label: String, onClick: () -> Unit) {
    // The reduced padding keeps the buttons compact, so several of the up to nine buttons can
    // share a line of the FlowRow.
    OutlinedButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

// The click and toggle actions that OwnerStreamItem hands to the card, one per button.

internal class OwnerCardToggle(private val st: OwnerStream, private val openCards: MutableState<Set<Int>>) : () -> Unit {
    /**
     * Each invoke builds a new ToggleOpenCardAction from the stored station and the shared
     * openCards holder and runs it at once; nothing is kept between taps.
     */
    override fun invoke() = ToggleOpenCardAction(st, openCards)()
}

internal class OwnerStatsClick(private val onOpenOwnerStats: (Int, String) -> Unit, private val st: OwnerStream) : () -> Unit {
    override fun invoke() = OpenOwnerStatsAction(onOpenOwnerStats, st)()
}

internal class ManageClick(private val onOpenManage: (Int, String) -> Unit, private val st: OwnerStream) : () -> Unit {
    override fun invoke() = OpenManageAction(onOpenManage, st)()
}

internal class CamClick(private val onOpenCam: (Boolean, Int) -> Unit, private val st: OwnerStream) : () -> Unit {
    override fun invoke() = OpenCamAction(onOpenCam, st)()
}

/**
 * Unlike its neighbours, this class hands the whole OwnerStream straight to the callback instead
 * of going through an action object.
 */
internal class GoLiveClick(private val goLive: (OwnerStream) -> Unit, private val st: OwnerStream) : () -> Unit {
    override fun invoke() = goLive(st)
}

internal class RequestsClick(private val onOpenRequests: (Int, String) -> Unit, private val st: OwnerStream) : () -> Unit {
    override fun invoke() = OpenRequestsAction(onOpenRequests, st)()
}

/**
 * StudioClick and StudioAltClick take the same arguments and differ only in the action they run:
 * the edit action here and the deejays action below.
 */
internal class StudioClick(private val onOpenStudio: (String, String) -> Unit, private val base: String, private val st: OwnerStream) : () -> Unit {
    override fun invoke() = OpenStudioEditAction(onOpenStudio, base, st)()
}

internal class StudioAltClick(private val onOpenStudio: (String, String) -> Unit, private val base: String, private val st: OwnerStream) : () -> Unit {
    override fun invoke() = OpenStudioDeejaysAction(onOpenStudio, base, st)()
}

/**
 * The Context is held for as long as this object lives and is passed to ShareStreamAction,
 * together with base and the station, on every tap.
 */
internal class ShareClick(private val base: String, private val st: OwnerStream, private val context: Context) : () -> Unit {
    override fun invoke() = ShareStreamAction(base, st, context)()
}

/** Live alerts follow the favourites, so this toggles the station as a favourite and says which way. */
internal class AlertsToggle(private val vm: MainViewModel, private val st: OwnerStream) : () -> Unit {
    override fun invoke() {
        // Membership is read before toggleFavorite runs. A station not yet in favorites is being
        // switched on, so the toast explains the live alerts; otherwise it reports the removal
        // from favorites.
        val on = st.id !in vm.favorites.value
        vm.toggleFavorite(st.id)
        vm.toast(if (on) L.t("Je krijgt een melding als een favoriet live gaat.") else L.t("Uit favorieten"))
    }
}
