package nl.evsator.app.cam

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import nl.evsator.app.data.CamCfg

/** Posts the "via" action for [peer], naming its [parent] in the payload. */
private suspend fun CamEngine.onJoin2(cfg: CamCfg, t: String, peer: String, parent: String) {
    // Built as a JSON object so the parent value is escaped; the server gets it as a JSON string.
    val payload = buildJsonObject { put("parent", parent) }.toString()
    api.camPost(mapOf(
        "action" to "via", "stream_id" to mainId.toString(),
        "csrf_token" to cfg.csrf, "token" to t, "peer" to peer, "payload" to payload,
    ))
}
