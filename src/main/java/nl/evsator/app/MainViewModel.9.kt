package nl.evsator.app

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.evsator.app.data.Badges
import nl.evsator.app.data.ContestResponse
import nl.evsator.app.data.ListenerHistory
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.data.RequestForm
import nl.evsator.app.data.Station
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.data.Track
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerConnection

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val api = StreamTopApi(application)
    private val player = PlayerConnection(application)

    private val _stations = MutableStateFlow(StationsState())
    private val _contest = MutableStateFlow<LoadState<ContestResponse>>(LoadState())
    private val _nowPlaying = MutableStateFlow<Map<Int, NowPlaying>>(emptyMap())
    private val _listenerHistory = MutableStateFlow<Map<Int, ListenerHistory>>(emptyMap())
    val listenerHistory: StateFlow<Map<Int, ListenerHistory>> = _listenerHistory.asStateFlow()
    private val _messages = Channel<String>(Channel.BUFFERED)
    private val _voteLocks = MutableStateFlow<Map<Int, Long>>(emptyMap())

    // ---- request / vote -------------------------------------------------------------------
    suspend fun requestForm(stationId: Int): RequestForm = try {
        api.requestForm(stationId)
    } catch (_: Throwable) {
        // Any failure, network or parsing, becomes a form that carries the message, so callers
        // never see an exception.
        RequestForm(message = L.t("Geen verbinding."))
    }

    // Returns null on success, otherwise an error message to show
    suspend fun sendSongRequest(
        stationId: Int, song: String, name: String?, message: String?, token: String?,
    ): String? {
        val r = try {
            api.sendSongRequest(stationId, song, name, message, token)
        } catch (_: Throwable) { null }
        return if (r?.ok == true) {
            Track.ev(getApplication(), "request", stationId, song); null
        } else {
            r?.error ?: L.t("Versturen is niet gelukt.")
        }
    }

    fun vote(stationId: Int, name: String = station(stationId)?.name.orEmpty()) {
        viewModelScope.launch {
            val r = try {
                api.vote(stationId)
            } catch (_: Throwable) { null }
            // A null result means the call threw. trySend never suspends, so a message is dropped
            // if the buffer is full.
            if (r == null) { _messages.trySend(L.t("Stemmen is niet gelukt — geen verbinding.")); return@launch }
            if (!r.ok) { _messages.trySend(r.error ?: L.t("Stemmen is niet gelukt.")); return@launch }
            // A repeat vote is still reported to the user, but it is neither tracked nor counted
            // toward a badge.
            if (!r.alreadyVoted) {
                Track.ev(getApplication(), "vote", stationId)
                // runCatching keeps a badge failure from skipping the thank-you message and the
                // vote-count update below.
                runCatching { Badges.recordVote(getApplication()) }   // gamification: vote badge
            }
            _messages.trySend(
                if (r.alreadyVoted) r.message ?: L.t("Je hebt al gestemd op {0}.", name)
                else L.t("👍 Bedankt voor je stem op {0}!", name)
            )
            // A later nextVoteAt for the same station replaces the earlier one. Without it, any
            // existing lock is kept.
            r.nextVoteAt?.let { _voteLocks.update { locks -> locks + (stationId to it) } }
            // Reflect the new vote counts immediately
            _stations.update { st ->
                st.copy(all = st.all.map {
                    // The counts come from the server response and replace the local values
                    // instead of being incremented.
                    if (it.id == stationId) it.copy(
                        totalVotes = r.totalVotes, votes24h = r.votes24h, votesMonth = r.votesMonth
                    ) else it
                })
            }
            // Refresh the contest view if it's already loaded
            if (_contest.value.data != null) loadContest(force = true)
        }
    }
    fun vote(station: Station) = vote(station.id, station.name)

    // ---- now playing / history ------------------------------------------------------------
    // Polls one station's now-playing every 15 seconds until cancelled.
    suspend fun nowPlayingLoop(id: Int) {
        while (true) {
            // A failed poll keeps the last known entry and still waits the full interval.
            val np = try { api.nowPlaying(id) } catch (_: Throwable) { null }
            if (np != null) {
                _nowPlaying.update { it + (id to np) }
                // The song is recorded only for the station the player is on, not for every
                // station being polled.
                if (player.state.value.stationId == id) recordCurrentSong()
            }
            delay(15_000)
        }
    }

    fun loadListenerHistory(id: Int) {
        viewModelScope.launch {
            val h = try { api.listenerHistory(id, 24) } catch (_: Throwable) { null }
            // On failure the previously loaded history for this id stays in place.
            if (h != null) _listenerHistory.update { it + (id to h) }
        }
    }
}
