/*
 * Lays out four equal-width tiles in one row, and each tile turns a tap into a caller-supplied
 * callback. The live tile reads isLive and, when live, the viewer count from meLive. The requests
 * and stats tiles choose their target stream from the owner response only at tap time.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import nl.evsator.app.cam.CamEngine
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.i18n.L

/**
 * Vier snelkoppelingen: Ga live (opent de camera), Verzoekjes, Cijfers en Meer
 * (schakelt [moreOpen] om).
 */
class AccountQuickTilesItem(
    private val isLive: Boolean,
    private val onOpenCam: (Boolean, Int?) -> Unit,
    private val requestCount: Int,
    private val response: OwnerResponse,
    private val onOpenRequests: (streamId: Int, streamName: String) -> Unit,
    private val onOpenOwnerStats: (streamId: Int, streamName: String) -> Unit,
    private val moreOpen: MutableState<Boolean>,
    private val meLive: State<CamEngine.State>,
) {
    @Composable
    fun LazyItemScope.invoke() {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The camera callback always gets fixed arguments. Each onClick lambda is remembered
            // against its keys so recomposition reuses it.
            QuickTile(
                emoji = if (isLive) "🔴" else "📹",
                label = if (isLive) L.t("Live · {0}", meLive.value.viewers) else L.t("Ga live"),
                modifier = Modifier.weight(1f),
                accent = Color(0xFFDC2626),
                onClick = remember(onOpenCam) { { onOpenCam(false, null) } },
            )
            // The badge always shows requestCount, and the label adds the count only when it is
            // positive.
            QuickTile(
                emoji = "💬",
                label = if (requestCount > 0) L.t("Verzoekjes ({0})", requestCount) else L.t("Verzoekjes"),
                badge = requestCount,
                modifier = Modifier.weight(1f),
                onClick = remember(response, onOpenRequests) {
                    {
                        // Prefers the first stream with open requests, then the first whose
                        // requestsMode is not "off". For example, streams A (0 open, mode on) and
                        // B (2 open) pick B. If neither kind exists, the tap does nothing.
                        val target = response.streams.firstOrNull { it.requestsOpen > 0 } ?: response.streams.firstOrNull { it.requestsMode != "off" }
                        if (target != null) onOpenRequests(target.id, target.name)
                    }
                },
            )
            QuickTile(
                emoji = "📊",
                label = L.t("Cijfers"),
                modifier = Modifier.weight(1f),
                onClick = remember(response, onOpenOwnerStats) {
                    {
                        // Picks the stream with the most listeners, counting null as 0. Ties go to
                        // the first such stream, and an empty list makes the tap a no-op.
                        val target = response.streams.maxByOrNull { s -> s.listeners ?: 0 }
                        if (target != null) onOpenOwnerStats(target.id, target.name)
                    }
                },
            )
            // Toggles moreOpen and shows as selected while it is true.
            QuickTile(
                emoji = "☰",
                label = L.t("Meer"),
                modifier = Modifier.weight(1f),
                selected = moreOpen.value,
                onClick = remember(moreOpen) { { moreOpen.value = !moreOpen.value } },
            )
        }
    }
}
