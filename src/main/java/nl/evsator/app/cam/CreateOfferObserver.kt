/*
 * Bridges the WebRTC offer-creation callback to a suspended coroutine. Success resumes it with the
 * description, and failure resumes it with null instead of an exception.
 */
package nl.evsator.app.cam

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CreateOfferObserver(private val cont: CancellableContinuation<SessionDescription?>) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription?) { if (cont.isActive) cont.resumeWith(Result.success(sdp)) }
    /**
     * The isActive check skips a continuation that was already cancelled or resumed.
     */
    override fun onCreateFailure(e: String?) { if (cont.isActive) cont.resumeWith(Result.success(null)) }
    override fun onSetSuccess() {}
    override fun onSetFailure(e: String?) {}
}
