package nl.evsator.app

import kotlinx.coroutines.delay
import nl.evsator.app.i18n.L

/** After [minutes]: fade the volume out over ~30 s, then stop playback. */
internal suspend fun MainViewModel.runSleepTimer(minutes: Int) {
    val fadeSteps = 30 // ~seconds
    // For runs shorter than the fade (for example minutes = 0), the wait is 0 and the full 30 s
    // fade still runs.
    val waitMs = (minutes * 60_000L - fadeSteps * 1_000L).coerceAtLeast(0)
    delay(waitMs)
    for (i in fadeSteps downTo 1) {
        // Volume steps from 30/30 down to 1/30; pause, not the fade, brings it to silence.
        player.setVolume(i / fadeSteps.toFloat())
        delay(1_000)
    }
    player.pause()
    // Full volume is restored so the next playback is not muted.
    player.setVolume(1f)
    _sleepAt.value = null
    _messages.trySend(L.t("Slaaptimer: muziek gestopt. Welterusten! 🌙"))
}
