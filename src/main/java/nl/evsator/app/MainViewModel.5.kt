package nl.evsator.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.HeardSong
import nl.evsator.app.data.LocalStore
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerConnection
import nl.evsator.app.ui.StColors

class MainViewModel(application: Application) : AndroidViewModel(application) {

    private val store = LocalStore(application)
    private val player = PlayerConnection(application)

    private val _stations = MutableStateFlow(StationsState(all = Catalog.load(application)))

    private val settings = store.settings
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), store.current)

    /** Meldingen voor de gebruiker. */
    private val _messages = kotlinx.coroutines.channels.Channel<String>(kotlinx.coroutines.channels.Channel.BUFFERED)
    private var sleepJob: kotlinx.coroutines.Job? = null

    /** Tijdstip waarop de slaaptimer afloopt, of null als die uit staat. */
    private val _sleepAt = kotlinx.coroutines.flow.MutableStateFlow<Long?>(null)

    /** Zet (of haal) een slaaptimer van [minutes] minuten. null of 0 = uit. */
    fun setSleepTimer(minutes: Int?) {
        // Any running timer is cancelled first, so at most one sleep job exists and turning the
        // timer off also stops the pending one.
        sleepJob?.cancel()
        if (minutes == null || minutes <= 0) {
            _sleepAt.value = null
            return
        }
        // Long arithmetic keeps large minute counts from overflowing Int; 90 minutes gives
        // 5,400,000 ms after now.
        val end = System.currentTimeMillis() + minutes * 60_000L
        _sleepAt.value = end
        sleepJob = viewModelScope.launch { sleepTimer(minutes) }
        // trySend never suspends; if the buffered channel is full the message is dropped.
        _messages.trySend(L.t("Slaaptimer staat op {0} minuten", minutes))
    }

    /**
     * Bewaart het huidige nummer van het spelende station in de geschiedenis.
     */
    private fun recordCurrentSong() {
        // Nothing is recorded unless a station is playing, history is enabled and the current song
        // has text.
        val ps = player.state.value
        val id = ps.stationId ?: return
        if (!ps.isPlaying) return
        if (!settings.value.keepHistory) return
        val cs = currentSong() ?: return
        val song = cs.text ?: return
        viewModelScope.launch {
            store.addHeard(
                HeardSong(
                    song = song,
                    artist = cs.artist,
                    title = cs.title,
                    station = ps.stationName ?: station(id)?.name ?: "",
                    stationId = id,
                    artUrl = cs.artUrl,
                    heardAt = System.currentTimeMillis()
                )
            )
        }
    }

    fun clearHistory() {
        viewModelScope.launch { store.clearHistory() }
    }

    fun setAutoplay(v: Boolean) {
        viewModelScope.launch { store.setAutoplay(v) }
    }

    fun setGridView(v: Boolean) {
        viewModelScope.launch { store.setGridView(v) }
    }

    fun setKeepHistory(v: Boolean) {
        viewModelScope.launch { store.setKeepHistory(v) }
    }

    fun setAccent(i: Int) {
        getApplication<Application>().getSharedPreferences("extras", Context.MODE_PRIVATE)
            .edit().putBoolean("accent_chosen", true).apply()
        // The accent changes immediately, before the store write completes.
        StColors.setAccentIndex(i)
        viewModelScope.launch { store.setAccent(i) }
    }

    /** Zet de melding "favoriet live" aan of uit (en legt vast welke favorieten nu live zijn). */
    fun setLiveAlerts(v: Boolean) {
        viewModelScope.launch {
            store.setLiveAlerts(v)
            if (v) {
                // Nulpunt: de favorieten die op dit moment al live zijn.
                val onlineIds = _stations.value.all
                    .filter { it.id in favorites.value && it.isOnline }
                    .map { it.id }
                    .toSet()
                // The baseline is stored in this coroutine before LiveAlerts.sync runs, so it is
                // already saved by then.
                store.setLastOnlineFavorites(onlineIds)
            }
            nl.evsator.app.alerts.LiveAlerts.sync(getApplication())
            _messages.trySend(
                if (v) L.t("Je krijgt een melding als een favoriet live gaat.")
                else L.t("Live-meldingen staan uit.")
            )
        }
    }

    /** Bewaart de wekker en (her)plant hem. */
    fun saveAlarm(a: AlarmSettings) {
        viewModelScope.launch {
            store.saveAlarm(a)
            // A null result means no alarm time was set; the checks below report disabled and
            // missing station before that.
            val sched = nl.evsator.app.alarm.AlarmScheduler.apply(getApplication(), a)
            if (!a.enabled) {
                _messages.trySend(L.t("Wekker staat uit."))
            } else if (a.stationId == null) {
                _messages.trySend(L.t("Kies eerst een station voor de wekker."))
            } else if (sched == null) {
                _messages.trySend(L.t("Wekker kon niet worden gezet."))
            } else {
                // Integer division drops any partial minute; 125 remaining minutes shows as 2
                // hours and 5 minutes.
                val mins = ((sched - System.currentTimeMillis()) / 60_000).toInt()
                _messages.trySend(
                    L.t("⏰ Wekker gaat over {0} uur en {1} minuten", mins / 60, mins % 60)
                )
            }
        }
    }
}
