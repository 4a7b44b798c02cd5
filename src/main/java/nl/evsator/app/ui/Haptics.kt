package nl.evsator.app.ui

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/** Voelbaar systeem-tikje (`VibrationEffect.EFFECT_TICK`, of een korte puls op oudere
 *  versies). Crasht nooit, doet niets op een device zonder vibratiemotor. Aan/uit via
 *  de voorkeur "haptics" (standaard aan). */
object Haptics {
    private const val PREF = "haptics"

    /**
     * Reads and writes share the "extras" file; an unset key counts as enabled.
     */
    fun enabled(c: Context): Boolean =
        c.getSharedPreferences("extras", Context.MODE_PRIVATE).getBoolean(PREF, true)

    fun setEnabled(c: Context, on: Boolean) {
        c.getSharedPreferences("extras", Context.MODE_PRIVATE).edit().putBoolean(PREF, on).apply()
    }

    /** Voelbaar tikje. Alleen als het aan staat. */
    fun tick(c: Context) {
        if (!enabled(c)) return
        // Any exception from the vibrator service is swallowed, so tick never throws to the
        // caller.
        runCatching {
            @Suppress("DEPRECATION")
            val vib: Vibrator? =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager)
                        ?.defaultVibrator
                } else {
                    c.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                }
            // No service or no motor means a silent no-op.
            if (vib == null || !vib.hasVibrator()) return@runCatching
            // EFFECT_TICK exists from API 29; older versions get a one-shot pulse instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                vib.vibrate(VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK))
            } else {
                // 18 ms at amplitude 80 on the 1–255 scale.
                vib.vibrate(VibrationEffect.createOneShot(18, 80))
            }
        }
    }
}
