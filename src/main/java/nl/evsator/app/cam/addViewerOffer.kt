package nl.evsator.app.cam

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import nl.evsator.app.data.CamCfg
import org.webrtc.PeerConnection

/**
 * Every failure before sending drops the viewer, but a missing token returns without dropping it.
 */
suspend fun addViewerOffer(pc: PeerConnection, peer: String, c: CamCfg, gathered: CompletableDeferred<Unit>) {
    val offer = with(CamEngine) { pc.awaitCreateOffer() }
    if (offer == null) { CamEngine.dropViewer(peer); return }
    val lpOk = with(CamEngine) { pc.awaitSetLocal(offer) }
    if (!lpOk) { CamEngine.dropViewer(peer); return }
    // Wacht tot gathering complete (max 2s) zodat de offer ALLE kandidaten bevat
    withTimeoutOrNull(2000) { gathered.await() }

    // Gebruik de actuele lokale beschrijving in plaats van de basis-offer
    val localDesc = pc.localDescription
    // Read after the wait so the SDP carries the candidates gathered so far, even after a timeout.
    if (localDesc == null) { CamEngine.dropViewer(peer); return }

    // Stuur als offer payload
    val tok = CamEngine.token ?: return
    val r = CamEngine.api.camPost(mapOf(
        "action" to "offer", "stream_id" to CamEngine.mainId.toString(), "csrf_token" to c.csrf,
        "token" to tok, "peer" to peer,
        "payload" to buildJsonObject {
            put("type", "offer")
            put("sdp", localDesc.description)
        }.toString()
    ))
    // Anything but ok=true, including a missing field, drops the peer.
    if (CamEngine.bool(r, "ok") != true) CamEngine.dropViewer(peer)
}
