/*
 * Chooses the single-line bold label for the go-live button from the countdown, the engine phase,
 * how many stations are selected and the main station name. The text is passed through L.t with
 * its placeholder arguments.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import nl.evsator.app.cam.CamEngine
import nl.evsator.app.i18n.L

@Composable
internal fun RowScope.ButtonLabel(mainName: String?, countdown: MutableState<Int>, st: State<CamEngine.State>, selected: MutableState<Set<Int>>) = Text(
  text = when {
    countdown.value > 0 -> L.t("Annuleren ({0})", countdown.value)
    st.value.phase == CamEngine.Phase.STARTING -> L.t("Live gaan…")
    // Only a selection of two or more uses the count. One selected station falls through to
    // mainName, or to the plain label if mainName is null.
    selected.value.size > 1 -> L.t("🔴  Ga live op {0} stations", selected.value.size)
    mainName != null -> L.t("🔴  Ga live op {0}", mainName)
    else -> L.t("🔴  Ga live")
  },
  fontWeight = FontWeight.Bold,
  fontSize = 17.sp,
  maxLines = 1,
  overflow = TextOverflow.Ellipsis,
  modifier = Modifier.marquee(),
)
