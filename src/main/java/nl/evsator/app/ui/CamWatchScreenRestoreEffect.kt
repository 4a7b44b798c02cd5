/*
 * Disposable effect result that, when its Compose effect leaves, resets the orientation to
 * unspecified and shows the system bars again.
 */
package nl.evsator.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/** Stelt bij verlaten het systeem-uiterlijk (balken, oriëntatie) weer in. */
internal class CamWatchScreenRestoreEffect(private val inlinedActivity: Activity?) : DisposableEffectResult {
    override fun dispose() {
        val act = inlinedActivity ?: return
        act.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        // If the window is null, only the orientation is reset.
        act.window?.let { WindowCompat.getInsetsController(it, it.decorView).show(WindowInsetsCompat.Type.systemBars()) }
    }
}
