package nl.evsator.app

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import nl.evsator.app.data.DjResponse
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.data.Track
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerConnection
import nl.evsator.app.ui.Links

class MainViewModel(app: Application) : AndroidViewModel(app) {
    val api = StreamTopApi(app)
    val player = PlayerConnection(app)

    /**
     * Once the buffer is full, trySend fails and that message is dropped.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)

    // ingelogde account (user + optioneel DJ)
    private val _account = MutableStateFlow(Account())
    val account: StateFlow<Account> = _account.asStateFlow()

    // uitzendbeheer (eigenaar)
    private val _owner = MutableStateFlow(LoadState<OwnerResponse>(loading = true))

    // DJ-dashboard
    private val _djData = MutableStateFlow(LoadState<DjResponse>())

    /**
     * Wekker: start [stationId] op laag volume en draai het volume daarna in
     * 20 stappen (~30 seconden) helemaal open.
     */
    internal fun startAlarm(stationId: Int) {
        // An unknown station ends the alarm silently: no playback and no message.
        val st = station(stationId) ?: return
        player.setVolume(0.1f)
        play(st)
        _messages.trySend(L.t("\u23f0 Goedemorgen! {0} speelt.", st.name))
        // zacht openlopen: 20 stapjes over ~30 s naar 100%
        viewModelScope.launch {
            delay(2_000)
            for (i in 1..20) {
                // Step i sets 0.1 + 0.9·i/20, so i=1 gives 0.145 and i=20 gives exactly 1.0; the
                // last step lands about 30.5 s after the start (2 s + 19 × 1.5 s).
                player.setVolume(0.1f + 0.9f * i / 20f)
                delay(1_500)
            }
        }
    }

    // --- Account ---------------------------------------------------------
    fun refreshAccount() {
        viewModelScope.launch {
            val me = runCatching { api.me() }.getOrNull()
            // A failed me-call still yields a logged-in account with neither user nor DJ set,
            // unlike prepareStudioSession.
            _account.value = Account(user = me?.user, dj = me?.dj, loggedIn = true)
        }
    }

    /** @return (doe 2FA, foutmelding) */
    suspend fun login(identifier: String, password: String, code: String, remember: Boolean = true): Pair<Boolean, String?> {
        val r = api.login(identifier, password, code, remember)
        return if (r.ok) {
            _account.update { it.copy(user = r.user, loggedIn = true) }
            loadOwner()
            Track.ev(getApplication<Application>(), "login")
            _messages.trySend(L.t("Welkom, {0}!", r.user?.username ?: ""))
            // First value means "2FA needed"; success never asks for it.
            false to null
        } else {
            r.need2fa to (r.error ?: L.t("Inloggen mislukt."))
        }
    }

    suspend fun djLogin(station: String, password: String, remember: Boolean = true): String? {
        val r = api.djLogin(station, password, remember)
        return if (r.ok) {
            _account.update { it.copy(dj = r.dj, loggedIn = true) }
            loadDj()
            Track.ev(getApplication<Application>(), "dj_login")
            // Without remember support on the server, the warning replaces the welcome.
            _messages.trySend(if (remember && !r.rememberSupported)
                L.t("Ingelogd. Let op: ingelogd blijven werkt pas als de beheerder app_dj_remember.sql heeft uitgevoerd.")
            else L.t("Welkom in de studio, {0}!", r.dj?.name ?: ""))
            null
        } else r.error ?: L.t("Inloggen mislukt.")
    }

    fun logout(who: String) {
        Track.ev(getApplication<Application>(), "logout", who = who)
        viewModelScope.launch {
            runCatching { api.logout(who) }
            _account.update {
                when (who) {
                    "user" -> it.copy(user = null)
                    "dj" -> it.copy(dj = null)
                    else -> Account(loggedIn = true)
                }
            }
            // "user" clears only the owner data, "dj" only the DJ data, and any other value clears
            // both.
            if (who != "dj") _owner.value = LoadState()
            if (who != "user") _djData.value = LoadState()
            _messages.trySend(L.t("Je bent uitgelogd."))
        }
    }

    /** Live/archief in Chrome openen via een handoff-URL. */
    suspend fun openLiveInChrome(context: Context, path: String) {
        // lokale weergave pauzeren, niet bij casten
        val pausedStream = player.state.value.run { isPlaying && castDevice == null }
        if (pausedStream) player.pause()
        api.me()
        val url = api.handoff(path) ?: (api.baseUrl + path)
        // Without a handoff URL the plain base URL is used, which normally lacks the handoff
        // marker and triggers the manual-login hint.
        if (!url.contains("app_handoff")) {
            _messages.trySend(L.t(
                "Automatisch inloggen lukte niet. Log in Chrome even in (vink Onthoud mij aan)."))
        }
        Links.chrome(context, url)
    }

    /**
     * Verse me-aanroep vóór DJ-opstart; werkt de account alleen bij als de
     * aanroep lukt.
     */
    suspend fun prepareStudioSession() {
        // On failure the existing account stays untouched.
        val me = runCatching { api.me() }.getOrNull() ?: return
        _account.value = Account(user = me.user, dj = me.dj, loggedIn = true)
    }

}
