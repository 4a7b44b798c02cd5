package nl.evsator.app.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** App palette: fixed background and status colors plus an accent family chosen from [accents]. */
object StColors {
    /**
     * Literals are ARGB with alpha in the top byte; 0xFF keeps these backgrounds fully opaque.
     */
    val Bg = Color(0xFF0B1220)
    val Surface = Color(0xFF111A2E)
    val SurfaceHigh = Color(0xFF17223A)

    /** Selected accent index into [accents]. Observable so Compose recomposes when it changes. */
    var accentIndex: Int by mutableIntStateOf(0)

    /** The currently selected accent, falling back to the first one when the index is out of range. */
    private val accentSet: Accent
        get() = Accents.getOrElse(accentIndex) { Accents[0] }

    // Per-accent family; these getters read the observable accentIndex state.
    val Teal: Color get() = accentSet.main
    val TealLight: Color get() = accentSet.light
    /**
     * Accent-derived despite its generic name, so it changes with accentIndex.
     */
    val Container: Color get() = accentSet.container
    /** Content color on [Teal]. */
    val OnAccent: Color get() = accentSet.onMain
    /**
     * Same value as Up but a separate constant, so changing one leaves the other as is.
     */
    val Live = Color(0xFF22C55E)
    val Offline = Color(0xFF64748B)
    val Muted = Color(0xFF94A3B8)
    // Trend colors are fixed, not accent-following.
    val Up = Color(0xFF22C55E)
    val Down = Color(0xFFEF4444)
    val Gold = Color(0xFFF5B301)

    // Lowercase names used by the screens (JVM getter names set apart from the capitalised ones).
    @get:JvmName("bgColor") val bg: Color get() = Bg
    @get:JvmName("surfaceColor") val surface: Color get() = Surface
    @get:JvmName("surfaceHighColor") val surfaceHigh: Color get() = SurfaceHigh
    @get:JvmName("tealColor") val teal: Color get() = Teal
    @get:JvmName("tealLightColor") val tealLight: Color get() = TealLight
    @get:JvmName("containerColor") val container: Color get() = Container
    @get:JvmName("onAccentColor") val onAccent: Color get() = OnAccent
    val accent: Color get() = accentSet.main
    @get:JvmName("liveColor") val live: Color get() = Live
    @get:JvmName("offlineColor") val offline: Color get() = Offline
    @get:JvmName("mutedColor") val muted: Color get() = Muted
    @get:JvmName("downColor") val down: Color get() = Down
    @get:JvmName("goldColor") val gold: Color get() = Gold
    val bad: Color get() = Down
    val text = Color(0xFFE2E8F0)
    val card: Color get() = SurfaceHigh
    val card2: Color get() = Container

    @JvmName("selectAccentIndex")
    fun setAccentIndex(i: Int) { accentIndex = i }
}
