package nl.evsator.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.ui.platform.LocalContext
import nl.evsator.app.data.StreamTopApi
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.compose.SubcomposeAsyncImage
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random
import nl.evsator.app.data.Station

// Synth spectrum-analyzer equalizer: gradient bars with falling peak caps.
private val EqGreenDark = Color(0xFF16A34A)
private val EqGreen = Color(0xFF22C55E)
private val EqYellow = Color(0xFFFACC15)
private val EqOrange = Color(0xFFF97316)
private val EqRed = Color(0xFFEF4444)

@Composable
fun SpectrumEq(
    isPlaying: Boolean,
    modifier: Modifier = Modifier,
    bars: Int = 40,
    alpha: Float = 0.9f,
) {
    // Keep the latest play/pause state without restarting the animation coroutine.
    val playing by rememberUpdatedState(isPlaying)
    // Per-frame simulation state in plain FloatArrays (mutated in the loop), read only from within
    // the Canvas and invalidated via a Long tick, which avoids recomposition every frame.
    val levels = remember(bars) { FloatArray(bars) }
    val targets = remember(bars) { FloatArray(bars) }
    val peaks = remember(bars) { FloatArray(bars) }
    val peakVelocities = remember(bars) { FloatArray(bars) }
    val frameNanos = remember { mutableStateOf(0L) }

    // Drives the synth bars.
    LaunchedEffect(bars) {
        var t = 0f
        var energy = 0f
        while (true) {
            val target = if (playing) 1f else 0f
            // Paused, with energy and every peak cap below 0.003, the loop polls every 250 ms
            // instead of every frame. The rememberUpdatedState value still resumes it.
            if (target == 0f && energy < 0.003f && peaks.all { it < 0.003f }) {
                delay(250L) // fully settled: idle cheaply until play resumes
                continue
            }
            withFrameNanos { now ->
                t += 0.035f
                // Energy moves 6% of the remaining gap per frame. From 0 toward 1 it reads 0.06
                // after one frame and about 0.46 after ten.
                energy += (target - energy) * 0.06f // smooth fade in/out of play state
                for (i in 0 until bars) {
                    // Random re-target gives the "real analyzer" feel.
                    if (Random.nextFloat() < 0.18f) {
                        val r = i.toFloat()
                        val n = bars.toFloat()
                        // Lower bars get taller targets. With bars = 40, indices 0–9 weigh 1,
                        // indices 10–23 weigh 0.8 and indices 24–39 weigh 0.58.
                        val bandWeight = when {
                            r < n * 0.25f -> 1f
                            r < n * 0.6f -> 0.8f
                            else -> 0.58f
                        }
                        // The target lands in 0.25..1.0 before weighting, so high bands top out at
                        // 0.58.
                        targets[i] = (0.25f + Random.nextFloat() * 0.75f) * bandWeight
                    }
                    // Slight travelling wave so it isn't perfectly random.
                    val wave = 0.75f + 0.25f * sin(t * 3f + i * 0.4f)
                    val target1 = targets[i] * energy * wave
                    val cur = levels[i]
                    // Example: cur 0.2 rising to 0.6 gives 0.34 next frame. Falling from 0.6 to
                    // 0.2 gives 0.552.
                    val k = if (target1 > cur) 0.35f else 0.12f // fast attack, slower decay
                    levels[i] = cur + (target1 - cur) * k

                    // Peak cap: jumps up with the bar, then falls with gravity.
                    if (levels[i] >= peaks[i]) {
                        peaks[i] = levels[i]
                        peakVelocities[i] = 0f
                    } else {
                        // Fall speed grows by 0.0012 each frame, so the drop after n frames is
                        // 0.0012·n(n+1)/2. After 10 frames that is 0.066.
                        peakVelocities[i] += 0.0012f
                        // maxOf keeps the cap from falling below its bar. A rising bar resets the
                        // fall speed above.
                        peaks[i] = maxOf(levels[i], peaks[i] - peakVelocities[i])
                    }
                }
                frameNanos.value = now // invalidate the Canvas only
            }
        }
    }

    Canvas(modifier = modifier) {
        // Reading the tick makes the Canvas redraw per frame.
        if (frameNanos.value < 0L) return@Canvas
        val w = size.width
        val h = size.height
        val gap = 3.dp.toPx()
        val barW = (w - gap * (bars - 1)) / bars
        // The 12% headroom leaves room for caps drawn above the tallest bars.
        val maxH = h * 0.88f
        // The gradient is anchored to the canvas, not to each bar, so only tall bars reach the red
        // band.
        val barBrush = Brush.verticalGradient(
            colorStops = arrayOf(
                0f to EqRed,
                0.15f to EqOrange,
                0.30f to EqYellow,
                0.45f to EqGreen,
                1f to EqGreenDark,
            ),
            startY = h - maxH,
            endY = h,
        )
        val capH = 2.5f.dp.toPx()
        for (i in 0 until bars) {
            val x = i * (barW + gap)
            // A 2 dp minimum keeps silent bars visible as a baseline.
            val bh = max(2.dp.toPx(), levels[i] * maxH)
            drawRect(
                brush = barBrush,
                topLeft = Offset(x, h - bh),
                size = Size(barW, bh),
                alpha = alpha,
            )
            val peak = peaks[i]
            // Caps below 0.01 are skipped, so a settled display shows no caps.
            if (peak > 0.01f) {
                // Peak cap color reflects peak height.
                val pc = when {
                    peak > 0.8f -> EqRed
                    peak > 0.6f -> EqYellow
                    else -> EqGreen
                }
                drawRect(
                    color = pc,
                    topLeft = Offset(x, h - peak * maxH - 5.dp.toPx()),
                    size = Size(barW, capH),
                )
            }
        }
    }
}

/**
 * Station background photo: the server per-station photo /assets/uploads/bg/station-{id}.jpg
 * when present, otherwise the now-playing artwork/logo, all blurred and dimmed so it never
 * competes with the controls.
 */
@Composable
fun StationBackdrop(
    station: Station?,
    modifier: Modifier = Modifier,
    artUrl: String? = null,
    alpha: Float = 0.5f,
) {
    // A non-null artUrl argument overrides the station's own art, which overrides its logo.
    val fallback = artUrl ?: station?.artUrl ?: station?.logoUrl
    // With nothing to show, not even the dim overlay is drawn.
    if (station == null && fallback == null) return
    // Server-provided per-station photo wins when it exists; otherwise the artwork/logo fallback.
    val serverUrl = station?.let { "${StreamTopApi.get(LocalContext.current).baseUrl}/assets/uploads/bg/station-${it.id}.jpg" }
    Box(modifier, contentAlignment = Alignment.TopStart) {
        if (serverUrl != null) {
            // When the server photo fails, the error slot shows the fallback. With no fallback,
            // only the overlay remains.
            SubcomposeAsyncImage(
                model = serverUrl,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(2.dp),
                error = {
                    if (fallback != null) {
                        AsyncImage(
                            model = fallback,
                            contentDescription = null,
                            modifier = Modifier
                                .fillMaxSize()
                                .blur(3.dp),
                            contentScale = ContentScale.Crop,
                        )
                    }
                },
                contentScale = ContentScale.Crop,
            )
        } else {
            // Reached only when station is null, so fallback is non-null here because of the early
            // return.
            AsyncImage(
                model = fallback,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .blur(3.dp),
                contentScale = ContentScale.Crop,
            )
        }
        // Dim overlay so content stays readable.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF080D18).copy(alpha = alpha)),
        )
    }
}

/**
 * Station background photo by station id: the server per-station photo, falling back to
 * [fallbackUrl] when it fails to load, blurred and dimmed.
 */
@Composable
fun StationBackdropFor(
    stationId: Int,
    fallbackUrl: String?,
    modifier: Modifier = Modifier,
    alpha: Float = 0.5f,
) {
    val serverUrl = "${StreamTopApi.get(LocalContext.current).baseUrl}/assets/uploads/bg/station-$stationId.jpg"
    Box(modifier, contentAlignment = Alignment.TopStart) {
        SubcomposeAsyncImage(
            model = serverUrl,
            contentDescription = null,
            modifier = Modifier
                .fillMaxSize()
                .blur(2.dp),
            error = {
                if (fallbackUrl != null) {
                    AsyncImage(
                        model = fallbackUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxSize()
                            .blur(3.dp),
                        contentScale = ContentScale.Crop,
                    )
                }
            },
            contentScale = ContentScale.Crop,
        )
        // Dim overlay so content stays readable.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color(0xFF080D18).copy(alpha = alpha)),
        )
    }
}
