package nl.evsator.app.cam

import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.PeerConnection

// ── WebRTC ────────────────────────────────────────────────────────────────

/** Uplink health for one peer: (framesPerSecond, qualityLimitationReason). */
private suspend fun CamEngine.statsOf2(pc: PeerConnection): Pair<Double, String>? = suspendCancellableCoroutine { cont ->
    pc.getStats(CamEngineStatsOf2Callback(cont))
}
