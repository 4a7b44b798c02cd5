package nl.evsator.app.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.AppConfig

/**
 * Central, reactive look applied from the branding/layout config.
 * Card corner radius, card background opacity and sensible defaults come from
 * here. Update via [apply] after a config load.
 */
object AppLook {
    /** Card corner radius in dp, from cardStyle (square=4, round=22, else 14). */
    var cardRadius by mutableIntStateOf(14)
    /** Card surface opacity 0..1, from cardOpacity percent (clamped 40–100). */
    var cardAlpha by mutableStateOf(0.72f)
    /** Default view = true for "grid" (viewDefault). */
    var defaultGrid by mutableStateOf(false)
    /** Grid-view fixed column count (2-3); 0 = adaptive. */
    var gridCols by mutableIntStateOf(0)
    /** Grid-view background flag from the config. */
    var gridBg by mutableStateOf(false)
    /** Grid-view now-playing flag from the config, default true. */
    var gridNp by mutableStateOf(true)
    /** Logo size multiplier from logoSize (small 0.8 / large 1.25 / else 1). */
    var logoScale by mutableStateOf(1f)

    fun apply(c: AppConfig) {
        // Matching is exact and case-sensitive. Any other value, including "Round", gives 14.
        cardRadius = when (c.cardStyle) { "round" -> 22; "square" -> 4; else -> 14 }
        // The percent is clamped before scaling: 30 gives 0.40, 85 gives 0.85 and 150 gives 1.0.
        cardAlpha = c.cardOpacity.coerceIn(40, 100) / 100f
        defaultGrid = c.viewDefault == "grid"
        // Anything outside 2..3, such as 1 or 4, becomes 0, which means adaptive columns.
        gridCols = c.gridCols.takeIf { it in 2..3 } ?: 0
        gridBg = c.gridBg
        gridNp = c.gridNp
        logoScale = when (c.logoSize) { "small" -> 0.80f; "large" -> 1.25f; else -> 1f }
    }

    /**
     * A new shape is built on every read, so it tracks the current cardRadius.
     */
    val cardShape: Shape get() = RoundedCornerShape(cardRadius.dp)
}
