/*
 * Turns the set-local-description callback into a Boolean result for a suspended coroutine. The
 * create callbacks do nothing here.
 */
package nl.evsator.app.cam

import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SetLocalObserver(private val cont: CancellableContinuation<Boolean>) : SdpObserver {
    override fun onSetSuccess() { if (cont.isActive) cont.resumeWith(Result.success(true)) }
    /**
     * Failure resumes with false rather than throwing, so callers branch on the flag.
     */
    override fun onSetFailure(e: String?) { if (cont.isActive) cont.resumeWith(Result.success(false)) }
    override fun onCreateSuccess(sdp: SessionDescription?) {}
    override fun onCreateFailure(e: String?) {}
}
