package nl.evsator.app.cam

import nl.evsator.app.data.CamCfg

/** Posts the "full" action for [peer] with an empty payload. */
private suspend fun CamEngine.onJoin1(cfg: CamCfg, t: String, peer: String) {
    // The payload field is still sent, as an empty string rather than omitted.
    api.camPost(mapOf(
        "action" to "full", "stream_id" to mainId.toString(),
        "csrf_token" to cfg.csrf, "token" to t, "peer" to peer, "payload" to "",
    ))
}
