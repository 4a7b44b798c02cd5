/*
 * Shows a full-screen black screensaver when the TV setting is on and two minutes have passed
 * since vm.lastInteraction. A coroutine moves the clock forward every five seconds, so the check
 * runs again while the TV sits idle. A newer interaction time makes the next composition return
 * early, which removes the saver. The content drifts through two linear back-and-forth animations
 * of different lengths.
 */
package nl.evsator.app.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlinx.coroutines.delay
import nl.evsator.app.MainViewModel

/**
 * TV screensaver (setting TvPrefs.saver): after 2 minutes without input the cover and title fill
 * the screen, drifting slowly against burn-in. Any input (vm.touch) hides it again.
 */
@Composable
fun TvScreenSaver(vm: MainViewModel) {
    val ctx = LocalContext.current
    val last by vm.lastInteraction.collectAsStateWithLifecycle()
    val player by vm.player.state.collectAsStateWithLifecycle()
    // The clock only moves in 5 s steps, so the saver appears between 120 and 125 s after the last
    // input.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once and runs for as long as this composable stays in the
    // composition.
    LaunchedEffect(Unit) { while (true) { delay(5_000); now = System.currentTimeMillis() } }
    // TvPrefs.saver is read on every recomposition, so switching it off takes effect at the next
    // tick. With last = 0, now = 119 000 returns here and now = 120 000 draws the saver.
    if (!TvPrefs.saver(ctx) || now - last < 120_000) return

    val t = rememberInfiniteTransition(label = "saver")
    // x and y use different periods (47 s and 31 s), so the path wanders instead of running along
    // one diagonal. Reverse sweeps each value from -1 to 1 and back.
    val x by t.animateFloat(-1f, 1f, infiniteRepeatable(tween(47_000, easing = LinearEasing), RepeatMode.Reverse), "x")
    val y by t.animateFloat(-1f, 1f, infiniteRepeatable(tween(31_000, easing = LinearEasing), RepeatMode.Reverse), "y")
    val song = vm.currentSong()
    val name = player.stationName ?: "EvsaTor"
    Box(Modifier.fillMaxSize().background(Color.Black).padding(32.dp)) {
        // BiasAlignment maps -1..1 onto the edges of the padded Box, so the 420 dp column stays
        // inside it.
        Column(Modifier.width(420.dp).align(BiasAlignment(x, y)), horizontalAlignment = Alignment.CenterHorizontally) {
            // The song's art is used when there is one; otherwise the station logo.
            StationLogo(song?.artUrl ?: player.logoUrl, name, 280.dp)
            Spacer(Modifier.height(20.dp))
            // Without a song text the station name takes the headline and the muted line below is
            // dropped, so the name never shows twice.
            Text(song?.text ?: name, color = Color.White, style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, maxLines = 2)
            if (song?.text != null) Text(name, color = StColors.muted, style = MaterialTheme.typography.titleMedium)
        }
    }
}
