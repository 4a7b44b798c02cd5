/*
 * Renders one owner stream card in a lazy list. It picks the stream at the index and works out
 * from the shared openCards state whether the card is expanded. It then passes OwnerStationCard a
 * remembered click handler for each action, built from the constructor callbacks and that stream.
 * It also gives the card the camera looked up by stream id and whether this stream is live right
 * now.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.data.OwnerStream
import nl.evsator.app.data.Station

/** Single owner stream card: renders [OwnerStationCard] for the index'th of [items]. */
class OwnerStreamItem(
    private val items: List<OwnerStream>,
    private val owner: OwnerResponse,
    private val openCards: MutableState<Set<Int>>,
    private val camById: Map<Int, Station>,
    private val isLive: Boolean,
    private val onOpenOwnerStats: (Int, String) -> Unit,
    private val onOpenManage: (Int, String) -> Unit,
    private val onOpenCam: (Boolean, Int) -> Unit,
    private val goLive: (OwnerStream) -> Unit,
    private val onOpenRequests: (Int, String) -> Unit,
    private val onOpenStudio: (String, String) -> Unit,
    private val base: String,
    private val context: Context,
    private val vm: MainViewModel,
    private val meLive: State<nl.evsator.app.cam.CamEngine.State>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list lookup throws.
        val st = items[index]
        // A lone stream is always expanded and cannot be collapsed.
        val open = owner.streams.size == 1 || st.id in openCards.value
        val toggle = if (owner.streams.size == 1) {
            null
        } else {
            // The toggle is built on the same openCards state read above, so one set of expanded
            // ids is shared by every card built from this object.
            remember(openCards, st) { OwnerCardToggle(st, openCards) }
        }
        // Each handler is remembered with its own inputs as keys, so it is rebuilt only when one
        // of those inputs changes. Reading meLive.value here makes the card recompose when the
        // camera engine's state changes. The card counts as live only if isLive is true and the
        // stream's name is among the engine's stations; for example, with stations {"A"} and a
        // stream named "B", the card is not live.
        OwnerStationCard(
            station = st,
            open = open,
            onToggle = toggle,
            onOpenStats = remember(onOpenOwnerStats, st) { OwnerStatsClick(onOpenOwnerStats, st) },
            onManage = remember(onOpenManage, st) { ManageClick(onOpenManage, st) },
            onViewCam = remember(onOpenCam, st) { CamClick(onOpenCam, st) },
            onGoLive = remember(goLive, st) { GoLiveClick(goLive, st) },
            onViewRequests = remember(onOpenRequests, st) { RequestsClick(onOpenRequests, st) },
            onOpenStudio = remember(onOpenStudio, base, st) { StudioClick(onOpenStudio, base, st) },
            onOpenStudioAlt = remember(onOpenStudio, base, st) { StudioAltClick(onOpenStudio, base, st) },
            onShare = remember(base, st, context) { ShareClick(base, st, context) },
            cam = camById[st.id],
            isLive = isLive && st.name in meLive.value.stations,
            onToggleAlerts = remember(vm, st) { AlertsToggle(vm, st) },
        )
    }

}
