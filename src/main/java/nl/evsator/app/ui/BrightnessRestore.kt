/*
 * Puts a window's saved screen brightness back when the owning Compose effect is disposed; if the
 * window or the saved value is null, nothing changes.
 */
package nl.evsator.app.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

class BrightnessRestore(val window: Window?, val oldBrightness: Float?) : DisposableEffectResult {
  override fun dispose() {
    window?.let { w ->
      oldBrightness?.let { old ->
        val lp = w.attributes
        // Writing the attributes object back to the window is what makes the window apply the new
        // brightness.
        lp.screenBrightness = old
        w.attributes = lp  // restore previous brightness
      }
    }
  }
}
