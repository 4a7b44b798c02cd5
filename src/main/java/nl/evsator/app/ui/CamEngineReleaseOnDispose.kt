package nl.evsator.app.ui

import androidx.compose.runtime.DisposableEffectResult
import nl.evsator.app.cam.CamEngine

/**
 * Leaving composition while live keeps the camera; otherwise it is released.
 */
class CamEngineReleaseOnDispose : DisposableEffectResult {
  // Release the camera only when not live.
  override fun dispose() = with(CamEngine) { if (!isLive()) releaseCamera() }
}
