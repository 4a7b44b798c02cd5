/*
 * Shares a now-playing card, taking the station name from the player state, then from the current
 * station, then from a fixed fallback.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.runtime.State
import nl.evsator.app.CurrentSong
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState

internal suspend fun shareNowPlayingCard(
    ctx: Context,
    artUrl: String?,
    currentStation: Station?,
    currentSong: CurrentSong?,
    shareUrl: String,
    who: String,
    state: State<PlayerState>
) {
    // The state is read once here, so the card uses the station name as it is at call time.
    val player = state.value
    ShareCard.shareNowPlaying(
        ctx,
        artUrl,
        player.stationName ?: currentStation?.name ?: "EvsaTor",
        currentSong?.text,
        shareUrl,
        L.t("{0} — luister mee via EvsaTor: {1}", who, shareUrl)
    )
}
