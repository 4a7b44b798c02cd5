package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Gegevens van één station: wat er nu speelt, recente nummers en de
 * huidige/volgende show. Velden die er soms wel/niet in zitten hebben
 * een default.
 */
@Serializable
data class NowPlaying(
    val station: String? = null,
    @SerialName("page_url") val pageUrl: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    val listeners: Int? = null,
    val title: String? = null,
    val artist: String? = null,
    @SerialName("song_title") val songTitle: String? = null,
    @SerialName("art_url") val artUrl: String? = null,
    @SerialName("checked_at") val checkedAt: String? = null,
    @SerialName("play_src") val playSrc: String? = null,
    val recent: List<RecentTrack> = emptyList(),
    @SerialName("show_now") val showNow: ShowInfo? = null,
    @SerialName("show_next") val showNext: ShowInfo? = null,
)
