/*
 * Bridges WebRTC's callback stats collection to a suspending caller: it picks the first
 * outbound-rtp video entry in the report and resumes with its frame rate and quality-limitation
 * reason, or with null when no such entry exists.
 */
package nl.evsator.app.cam

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.RTCStatsCollectorCallback
import org.webrtc.RTCStatsReport

internal class CamEngineStatsOf2Callback(private val cont: CancellableContinuation<Pair<Double, String>?>) : RTCStatsCollectorCallback {
    override fun onStatsDelivered(report: RTCStatsReport) {
        var result: Pair<Double, String>? = null
        report.statsMap.values.firstOrNull {
            it.type == "outbound-rtp" && it.members["kind"] == "video"
        }?.let { s ->
            val fps = (s.members["framesPerSecond"] as? Number)?.toDouble() ?: 0.0
            val limit = s.members["qualityLimitationReason"]?.toString() ?: "none"
            result = fps to limit
        }
        // Skips resuming once the continuation has been cancelled or already resumed.
        if (cont.isActive) cont.resume(result)
    }
}
