package nl.evsator.app.cam

import nl.evsator.app.data.CamCfg

/** Posts the "stop" action for this stream. */
private suspend fun CamEngine.stopLive2(cfg: CamCfg, t: String) {
    // Unlike the join actions, stop sends no peer or payload field.
    api.camPost(mapOf(
        "action" to "stop", "stream_id" to mainId.toString(),
        "csrf_token" to cfg.csrf, "token" to t,
    ))
}
