package nl.evsator.app.playback

import android.media.audiofx.BassBoost
import android.media.audiofx.Equalizer

/**
 * Geluidspreset van Extras ("normal", "bass", "vocal") op de audiosessie van de speler:
 * een equalizer met een vaste curve per preset, en bass boost voor "bass".
 */
class SoundFx {
    private var eq: Equalizer? = null
    private var bass: BassBoost? = null
    private var preset = "normal"

    fun attach(sessionId: Int) {
        release()
        if (sessionId == 0) return
        eq = runCatching { Equalizer(0, sessionId) }.getOrNull()
        bass = runCatching { BassBoost(0, sessionId) }.getOrNull()
        setPreset(preset)
    }

    fun setPreset(p: String) {
        preset = p
        val e = eq ?: return
        runCatching {
            val n = e.numberOfBands.toInt()
            val (min, max) = e.bandLevelRange.let { it[0] to it[1] }
            for (b in 0 until n) {
                val pos = if (n > 1) b.toFloat() / (n - 1) else 0f // 0 = laag, 1 = hoog
                val gain = when (p) {
                    "bass" -> 1f - pos
                    "vocal" -> 1f - kotlin.math.abs(pos - 0.5f) * 2f
                    else -> 0f
                }
                e.setBandLevel(b.toShort(), (gain * max).toInt().coerceIn(min.toInt(), max.toInt()).toShort())
            }
            e.enabled = p != "normal"
            bass?.let { it.setStrength(if (p == "bass") 600 else 0); it.enabled = p == "bass" }
        }
    }

    fun release() {
        runCatching { eq?.release() }
        runCatching { bass?.release() }
        eq = null; bass = null
    }
}
