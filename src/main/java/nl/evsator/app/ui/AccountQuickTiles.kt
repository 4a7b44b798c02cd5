/*
 * Draws one row of equal-width quick tiles for the account screen: go live with the camera, start
 * the encoder studio, open song requests, and, only when no user is signed in, a tile that toggles
 * the "more" menu. Each tile just calls a callback or flips shared state. The DJ load state
 * supplies the open-request count used in the requests label and badge.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import nl.evsator.app.LoadState
import nl.evsator.app.data.DjResponse
import nl.evsator.app.data.UserInfo
import nl.evsator.app.i18n.L

@Composable
internal fun LazyItemScope.AccountQuickTiles(
    dj: State<LoadState<DjResponse>>,
    onOpenCam: (Boolean, Int?) -> Unit,
    goLive: (String) -> Unit,
    onOpenRequests: (streamId: Int, streamName: String) -> Unit,
    user: UserInfo?,
    moreOpen: MutableState<Boolean>,
) {
    val djData = dj.value.data
    // Sums open requests over all streams, so streams with 2 and 3 open give 5; with no DJ data
    // yet, the count is 0.
    val openRequests = djData?.streams?.sumOf { stream -> stream.requestsOpen } ?: 0

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        QuickTile(
            emoji = "📹",
            label = L.t("Ga live"),
            modifier = Modifier.weight(1f),
            accent = Color(0xFFDC2626),
        ) { onOpenCam(true, null) }

        QuickTile("🎙️", L.t("Uitzenden"), modifier = Modifier.weight(1f)) {
            goLive("/studio?p=encoder")
        }

        val requestsLabel = if (openRequests > 0) {
            L.t("Verzoekjes ({0})", openRequests)
        } else {
            L.t("Verzoekjes")
        }
        QuickTile("💬", requestsLabel, modifier = Modifier.weight(1f), badge = openRequests) {
            // Prefer a stream with open requests, otherwise any stream that accepts requests
            val stream = djData?.streams?.firstOrNull { it.requestsOpen > 0 }
                ?: djData?.streams?.firstOrNull { it.requestsMode != "off" }
            // If no stream has open requests and every stream's mode is "off", tapping this tile
            // does nothing.
            if (stream != null) onOpenRequests(stream.id, stream.name)
        }

        if (user == null) {
            QuickTile(
                "☰",
                L.t("Meer"),
                modifier = Modifier.weight(1f),
                selected = moreOpen.value,
            ) {
                // Flips the flag, so a second tap closes the menu again.
                moreOpen.value = !moreOpen.value
            }
        }
    }
}
