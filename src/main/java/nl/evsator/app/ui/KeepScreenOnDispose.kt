/*
 * Clears the view's keep-screen-on flag when the Compose effect is disposed.
 */
package nl.evsator.app.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDispose(val view: View) : DisposableEffectResult {
  override fun dispose() { view.keepScreenOn = false }
}
