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
import nl.evsator.app.data.DjResponse
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.data.RequestsResponse
import nl.evsator.app.data.SimpleResponse
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L

class MainViewModel(application: Application) : AndroidViewModel(application) {

    val api: StreamTopApi
    /**
     * trySend never suspends. If the buffer is full, the message is dropped.
     */
    private val _messages = Channel<String>(Channel.BUFFERED)

    private val _account: MutableStateFlow<Account>

    private val _owner = MutableStateFlow(LoadState<OwnerResponse>())
    val owner: StateFlow<LoadState<OwnerResponse>> = _owner.asStateFlow()

    private val _djData = MutableStateFlow(LoadState<DjResponse>())

    private val _requests = MutableStateFlow(LoadState<RequestsResponse>())
    val requests: StateFlow<LoadState<RequestsResponse>> = _requests.asStateFlow()

    // --- Eigenaar ---
    fun loadOwner() {
        viewModelScope.launch {
            // Keeps the previous data visible while loading and clears only the old error.
            _owner.update { it.copy(loading = true, error = null) }
            val r = runCatching { api.owner() }.getOrNull()
            // A null result means the call threw. A reply with ok false clears the owner login, so
            // the account state reflects the rejected session.
            _owner.value = if (r == null) LoadState(error = L.t("Geen verbinding."))
                else if (!r.ok) { _account.update { it.copy(ownerLoggedIn = null) }; LoadState(error = r.error) }
                else LoadState(data = r)
        }
    }


    // --- DJ ---
    fun loadDj() {
        viewModelScope.launch {
            _djData.update { it.copy(loading = true, error = null) }
            val r = runCatching { api.djStreams() }.getOrNull()
            _djData.value = if (r == null) LoadState(error = L.t("Geen verbinding."))
                else if (!r.ok) { _account.update { it.copy(djLoggedIn = null) }; LoadState(error = r.error) }
                else LoadState(data = r)
        }
    }

    // --- Verzoeken ---
    fun loadRequests(streamId: Int, tab: String) {
        viewModelScope.launch {
            _requests.update { it.copy(loading = true, error = null) }
            val r = runCatching { api.requests(streamId, tab) }.getOrNull()
            // Unlike owner and DJ loading, a failure here leaves the login untouched.
            _requests.value = if (r == null || !r.ok) LoadState(error = r?.error ?: L.t("Geen verbinding."))
                else LoadState(data = r)
        }
    }

    // Ververst de verzoeken elke 20 seconden; fouten laten de huidige lijst staan.
    suspend fun requestsLoop(streamId: Int, tab: String) {
        // Runs until the calling coroutine is cancelled, since delay is cancellable. It never sets
        // loading, so a refresh shows no spinner, and a failed fetch is skipped silently.
        while (true) {
            val r = runCatching { api.requests(streamId, tab) }.getOrNull()
            if (r != null && r.ok) _requests.value = LoadState(data = r)
            delay(20_000)
        }
    }

    fun setRequestStatus(streamId: Int, id: Long, status: String, tab: String) {
        viewModelScope.launch {
            val r = runCatching { api.setRequestStatus(streamId, id, status) }.getOrNull()
            if (r == null || !r.ok) _messages.trySend(r?.error ?: L.t("Niet gelukt."))
            // Reloads whether or not the change succeeded, so the list always matches the server.
            loadRequests(streamId, tab)
        }
    }

    /**
     * A null id empties the whole list rather than removing one request.
     */
    fun deleteRequest(streamId: Int, id: Long?, tab: String) {
        viewModelScope.launch {
            val r = runCatching { api.deleteRequest(streamId, id) }.getOrNull()
            if (r != null && r.ok) _messages.trySend(if (id == null) L.t("Lijst leeggemaakt.") else L.t("Verzoekje verwijderd."))
            else _messages.trySend(r?.error ?: L.t("Niet gelukt."))
            loadRequests(streamId, tab)
        }
    }

}
