package nl.evsator.app.cam

import kotlinx.coroutines.flow.update
import org.webrtc.CameraVideoCapturer

class CamSwitchHandler : CameraVideoCapturer.CameraSwitchHandler {
    override fun onCameraSwitchDone(isFront: Boolean) {
        // Every completed switch records the torch as off, whichever camera is now active.
        CamEngine._state.update { it.copy(front = isFront, torch = false) }
        // appContext is lateinit: only persist once it has been set
        val context = try { CamEngine.appContext } catch (e: UninitializedPropertyAccessException) { null }
        context?.let { CamPrefs.saveFront(it, isFront) }
    }

    override fun onCameraSwitchError(msg: String?) {
        // best-effort: leave state
    }
}
