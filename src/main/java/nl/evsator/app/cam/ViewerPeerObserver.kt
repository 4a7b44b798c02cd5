/*
 * Watches one viewer's peer connection and reports on it in two ways. It completes the shared
 * gathering deferred when ICE gathering finishes, or shortly after a server-reflexive or relay
 * candidate appears. On connection state changes it marks the viewer held in slot 0 of the holder
 * array as connected, or drops it by peer id.
 */
package nl.evsator.app.cam

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.RtpReceiver

internal class ViewerPeerObserver(
    private val gathered: CompletableDeferred<Unit>,
    private val holder: Array<CamEngine.Viewer?>,
    private val peer: String,
) : PeerConnection.Observer {
    override fun onIceGatheringChange(s: PeerConnection.IceGatheringState?) {
        if (s == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
    }
    override fun onIceCandidate(c: IceCandidate?) {
        // Host candidates alone don't shorten the wait. Each srflx or relay candidate starts a 300
        // ms delay, and completing an already completed deferred has no effect.
        if (c != null && (c.sdp?.contains(" typ srflx ") == true || c.sdp?.contains(" typ relay ") == true)) {
            CamEngine.scope.launch { completeGatheredAfterDelay(gathered) }
        }
    }
    override fun onConnectionChange(state: PeerConnection.PeerConnectionState?) {
        // Slot 0 can still be empty when an event arrives, and such events are ignored.
        val v = holder[0] ?: return
        when (state) {
            PeerConnection.PeerConnectionState.CONNECTED -> { v.connected = true; CamEngine.applyBitrate(v.pc); CamEngine.updateCount() }
            PeerConnection.PeerConnectionState.CLOSED, PeerConnection.PeerConnectionState.FAILED -> CamEngine.dropViewer(peer)
            else -> {}
        }
    }
    override fun onSignalingChange(s: PeerConnection.SignalingState?) {}
    override fun onIceConnectionChange(s: PeerConnection.IceConnectionState?) {}
    override fun onIceConnectionReceivingChange(b: Boolean) {}
    override fun onIceCandidatesRemoved(c: Array<out IceCandidate>?) {}
    override fun onAddStream(s: MediaStream?) {}
    override fun onRemoveStream(s: MediaStream?) {}
    override fun onDataChannel(d: DataChannel?) {}
    override fun onRenegotiationNeeded() {}
    override fun onAddTrack(r: RtpReceiver?, ms: Array<out MediaStream>?) {}
}
