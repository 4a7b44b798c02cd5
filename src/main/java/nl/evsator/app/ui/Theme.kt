/*
 * Defines six named accent colour sets, a composition local for an optional per-screen accent
 * colour, and a dark Material 3 theme wrapper. StreamTopTheme builds its colour scheme from
 * StColors values and fixed slate tones. It then provides a Density whose text scale follows the
 * app-level Extras.fontScale flow, so collected changes recompose and resize text. Content passed
 * in renders inside MaterialTheme under that density.
 */
package nl.evsator.app.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import nl.evsator.app.data.Extras
import nl.evsator.app.i18n.L

// Accent palette.
val Accents = listOf(
    Accent(L.t("Teal"), Color(0xFF14B8A6), Color(0xFF5EEAD4), Color(0xFF0F3F3A), Color(0xFF00201C)),
    Accent(L.t("Paars"), Color(0xFF8B5CF6), Color(0xFFC4B5FD), Color(0xFF2E1F5E), Color(0xFF1A0B3D)),
    Accent(L.t("Oranje"), Color(0xFFF97316), Color(0xFFFDBA74), Color(0xFF4A2410), Color(0xFF2A1200)),
    Accent(L.t("Roze"), Color(0xFFEC4899), Color(0xFFF9A8D4), Color(0xFF4A1530), Color(0xFF2B0A1B)),
    Accent(L.t("Blauw"), Color(0xFF3B82F6), Color(0xFF93C5FD), Color(0xFF13305E), Color(0xFF07152E)),
    Accent(L.t("Groen"), Color(0xFF22C55E), Color(0xFF86EFAC), Color(0xFF123F24), Color(0xFF06200F)),
)

/**
 * Optional per-screen accent override (set by CompositionLocalProvider); null when not provided.
 */
val LocalStationAccent = staticCompositionLocalOf<Color?> { null }

@Composable
fun StreamTopTheme(content: @Composable () -> Unit) {
    val accent = StColors.teal
    val onAccent = StColors.onAccent
    val container = StColors.container
    val tealLight = StColors.tealLight
    val bg = StColors.bg
    val sur = StColors.surface
    val surHi = StColors.surfaceHigh
    val muted = StColors.muted
    // Surface and surfaceContainer share one colour, as do surfaceVariant and
    // surfaceContainerHigh, so components using either slot look the same.
    val scheme = darkColorScheme(
        primary = accent,
        onPrimary = onAccent,
        primaryContainer = container,
        onPrimaryContainer = tealLight,
        secondary = tealLight,
        background = bg,
        onBackground = Color(0xFFE2E8F0),
        surface = sur,
        onSurface = Color(0xFFE2E8F0),
        surfaceVariant = surHi,
        onSurfaceVariant = muted,
        outline = Color(0xFF26324D),
        surfaceContainer = sur,
        surfaceContainerHigh = surHi,
    )
    // fontScale wordt vermenigvuldigd met systeem-FontScale zodat systeem + app-level schaling gecombineerd worden.
    val fontScale = Extras.fontScale.collectAsState()
    val base = LocalDensity.current
    // Only fontScale changes and density is kept, so dp layout is unaffected. For example, a
    // system 1.15 times an app 1.2 gives 1.38.
    CompositionLocalProvider(
        LocalDensity provides Density(base.density, base.fontScale * fontScale.value),
    ) {
        // MaterialTheme sits inside the provider, so its content inherits the scaled density
        // provided above.
        MaterialTheme(colorScheme = scheme, content = content)
    }
}
