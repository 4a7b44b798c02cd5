package nl.evsator.app.cam

import kotlinx.coroutines.flow.update

/** Send a JPEG snapshot to the server and count it. */
internal suspend fun CamEngine.sendSnapshot(jpeg: ByteArray) {
    // Local copies keep both values fixed across the suspending upload.
    val cfg = cfg; val t = token
    // Clear the busy flag on this early exit too.
    if (cfg == null || t == null) { snapBusy = false; return }
    api.camSnap(mapOf(
        "action" to "snap", "stream_id" to mainId.toString(),
        "csrf_token" to cfg.csrf, "token" to t), jpeg)
    _state.update { it.copy(snapshots = it.snapshots + 1) }
    snapBusy = false
}
