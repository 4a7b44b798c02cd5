/*
 * Builds the header at the top of the stations list from the app's look configuration and the
 * current stations state. Both are read through State objects, so the header recomposes when
 * either changes. The title row holds an optional logo, the title with a fallback and the cast
 * button. Below it come the subtitle, stats once data has loaded, and a surprise button that asks
 * the view model for a pick and opens the player only when one is returned.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import nl.evsator.app.MainViewModel
import nl.evsator.app.StationsState
import nl.evsator.app.data.AppConfig
import nl.evsator.app.i18n.L

/**
 * First item of the stations list: logo, title and cast button in one row,
 * subtitle beneath, then optional stats and surprise button.
 */
@Composable
internal fun StationsHeaderItem(
    scope: LazyItemScope,
    look: State<AppConfig>, state: State<StationsState>,
    appBg: String?,
    vm: MainViewModel, onOpenPlayer: () -> Unit,
): Unit {
    // The gradient is drawn only when appBg is null; when an app background is set, the header
    // stays transparent so that background shows through.
    val modifier: Modifier = Modifier.fillMaxWidth().then(
                    if (appBg == null) Modifier.background(Brush.verticalGradient(listOf(StColors.container, StColors.bg))) else Modifier
                )
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
                Column(modifier = Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The logo and its spacer appear only when logoUrl is non-null, so without
                        // a logo the title starts at the left edge.
                        look.value.logoUrl?.let { logo ->
                            AsyncImage(model = logo, contentDescription = null, modifier = Modifier.size(40.dp), contentScale = ContentScale.Fit)
                            Spacer(modifier = Modifier.width(10.dp))
                        }
                        // A blank title, including one of only whitespace, falls back to the fixed
                        // app name.
                        val s: String = if (look.value.title.isBlank()) "EvsaTor" else look.value.title
                        // weight(1f) gives the title all width left after the logo and cast
                        // button, keeping the button at the right edge; long titles are held to
                        // one line and scroll via marquee.
                        Text(text = s, modifier = Modifier.weight(1.0f).marquee(), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.ExtraBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        CastButton()
                    }
                    // When the config is not ok, the translated default subtitle replaces the
                    // configured one; a blank configured subtitle hides the line entirely.
                    val subtitle: String = if (look.value.ok) look.value.subtitle else L.t("Internetradio uit Nederland en België")
                    if (subtitle.isNotBlank()) {
                        Text(text = subtitle, style = MaterialTheme.typography.bodyMedium, color = StColors.muted)
                    }
                    // lastUpdated above zero shows that a stations load has completed, so the
                    // stats stay hidden until data exists and the heroStats flag is also set.
                    if ((state.value.lastUpdated > 0L) && look.value.heroStats) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // Equal weights split the row width evenly across the three stats.
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                            HeroStat(state.value.onlineCount.toString(), "live", modifier = Modifier.weight(1.0f))
                            HeroStat(state.value.totalListeners.toString(), L.t("luisteraars"), modifier = Modifier.weight(1.0f))
                            HeroStat(state.value.all.size.toString(), "stations", modifier = Modifier.weight(1.0f))
                        }
                    }
                    if (look.value.surprise) {
                        Spacer(modifier = Modifier.height(12.dp))
                        // A null result from vm.surprise() means nothing was picked, and then the
                        // player is not opened.
                        Button(onClick = { if (vm.surprise() != null) onOpenPlayer() }, modifier = Modifier.fillMaxWidth(), colors = ButtonDefaults.buttonColors(containerColor = StColors.teal, contentColor = StColors.onAccent)) {
                            with(SurpriseButtonLabel) { invoke() }
                        }
                    }
                }
            }
}
