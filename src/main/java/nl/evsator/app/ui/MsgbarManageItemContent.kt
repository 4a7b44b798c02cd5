/*
 * Renders the owner's message-bar settings inside a lazy list item: an error line, two switches, a
 * three-way mode choice and a header for the message list. Every change goes through act as a do
 * key plus a value. All controls read the same busyState, so they are all disabled together while
 * busyState is true.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.MsgbarOwner
import nl.evsator.app.i18n.L

/** De instellingen (schakelaars + modus) content-lambda. */
internal class MsgbarManageItemContent(
    private val owner: MsgbarOwner,
    private val scope: CoroutineScope,
    private val dataState: MutableState<MsgbarOwner?>,
    private val vm: MainViewModel,
    private val streamId: Int,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val confirmClearState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
            // The error text in the down colour shows only while errorState holds a string; null
            // shows nothing.
            errorState.value?.let {
                Text(it, modifier = Modifier.padding(bottom = 6.dp),
                    color = StColors.down, style = MaterialTheme.typography.bodySmall)
            }
            SwitchRow(
                L.t("Ook in de app tonen"),
                L.t("Luisteraars zien de berichten en kunnen zelf iets plaatsen op je stationspagina in de app."),
                owner.appOn, !busyState.value,
                remember(scope, dataState, vm, streamId) { { on: Boolean -> act(scope, busyState, vm, streamId, dataState, errorState, "do" to "app", "value" to if (on) "1" else "0") } },
            )
            SwitchRow(
                L.t("Melding bij een nieuw bericht"),
                L.t("Je krijgt een pushmelding op dit toestel als iemand een bericht plaatst."),
                owner.pushOn, !busyState.value,
                remember(scope, dataState, vm, streamId) { { on: Boolean -> act(scope, busyState, vm, streamId, dataState, errorState, "do" to "push", "value" to if (on) "1" else "0") } },
            )
            Spacer(Modifier.height(10.dp))
            Text(L.t("Berichtenbalk"),
                fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            val modes = listOf("on" to L.t("Aan"),
                "moderated" to L.t("Eerst goedkeuren"), "off" to L.t("Uit"))
            // Each pair is the mode value sent to act and its translated label; the whole row is
            // clickable, so the radio button has onClick null and only mirrors the selection.
            modes.forEach { (m, l) ->
                Row(verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier.fillMaxWidth().clickable(enabled = !busyState.value) {
                        // Tapping the mode that is already selected sends nothing; for example,
                        // tapping Aan while owner.mode is on does nothing.
                        if (owner.mode != m)
                            act(scope, busyState, vm, streamId, dataState, errorState, "do" to "mode", "value" to m)
                    }) {
                    RadioButton(selected = owner.mode == m, onClick = null, enabled = !busyState.value)
                    Text(l, modifier = Modifier.padding(start = 8.dp, top = 10.dp, bottom = 10.dp))
                }
            }
            Text(L.t("Wijzigingen gelden meteen, ook op de website."),
                color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // When pending is above zero, the count is filled into the heading; for example, 3
                // gives the waiting-for-approval text with 3. Zero or less shows the plain
                // heading.
                Text(
                    if (owner.pending > 0) L.t("Berichten · {0} wachten op goedkeuring", owner.pending)
                    else L.t("Berichten"),
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                // The clear button appears only when there are items, and tapping it only raises
                // confirmClearState instead of calling act directly.
                if (owner.items.isNotEmpty())
                    TextButton({ confirmClearState.value = true },
                        enabled = !busyState.value, content = msgbarManageLabel)
            }

    }
}
