/*
 * Keeps a passwordless listener account in sync with a server. A token in the private "listener"
 * preferences gates every authenticated call, and a StateFlow shows the email, name and last sync
 * time to the UI. Login takes two steps: sendCode, then verify. Both verify and pull fold the
 * server's data object into LocalStore, Badges and the "extras" chat name through merge, then call
 * push to write the merged local state back. Local edits call changed, which debounces a push on a
 * shared IO scope, and logout, deletion or a server reply asking for login wipe the stored
 * preferences and reset the state.
 */
package nl.evsator.app.data

import android.content.Context
import android.content.SharedPreferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import nl.evsator.app.alarm.AlarmScheduler
import nl.evsator.app.i18n.L

/**
 * Luisteraar-account: e-mail + eenmalige code, zonder wachtwoord.
 * De status wordt via de server gesynchroniseerd; LocalStore/Badges blijven
 * de lokale cache die de app leest.
 */
object ListenerAccount {

    /**
     * loggedIn depends only on email, not on the token. lastSync is epoch milliseconds from a
     * successful push, and 0 means none yet.
     */
    data class State(
        val email: String? = null,
        val name: String? = null,
        val busy: Boolean = false,
        val lastSync: Long = 0L
    ) { val loggedIn get() = email != null }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state
    /**
     * SupervisorJob keeps one failing pull or push from cancelling the scope, so later launches
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Holds the pending debounced push so changed can cancel it before starting a new one.
     */
    private var pushJob: Job? = null

    /**
     * Token, email, name and "synced" all live in this one file, which logoutLocal clears as a
     * whole.
     */
    private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("listener", Context.MODE_PRIVATE)
    private fun token(c: Context) = prefs(c).getString("token", null)

    /** Bij app-start: toon de ingelogde status en haal op de achtergrond bij. */
    fun init(c: Context) {
        val p = prefs(c)
        // Without a token the state stays at its default and no pull starts.
        if (p.getString("token", null) == null) return
        _state.value = State(p.getString("email", null), p.getString("name", null),
                             lastSync = p.getLong("synced", 0))
        // The application context keeps the background coroutine from holding on to an Activity.
        scope.launch { pull(c.applicationContext) }
    }

    /**
     * Any body that is not a JSON object yields null, and callers treat null as having no
     * connection.
     */
    private fun parse(body: String) = runCatching { json.parseToJsonElement(body).jsonObject }.getOrNull()
    /**
     * Returns null for missing keys, JSON null, or arrays and objects. A boolean true and the
     * string "true" both give "true", so ok() accepts either form.
     */
    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.ok() = str("ok") == "true"

    // ---------- Inloggen ----------

    /** Stuur de code naar het opgegeven e-mailadres. Geeft null bij succes,
     *  anders een gebruiksklare fout. */
    suspend fun sendCode(c: Context, email: String): String? {
        val resp = StreamTopApi.get(c).listenerCall(
            "send_code", mapOf("email" to email.trim()), null)
        val o = parse(resp) ?: return L.t("Geen verbinding. Probeer het opnieuw.")
        return if (o.ok()) null else (o.str("error") ?: L.t("Niet gelukt."))
    }

    /** Code controleren → token bewaren → meegekregen data samenvoegen → lokale staat omhoog. */
    suspend fun verify(c: Context, email: String, code: String): String? {
        val resp = StreamTopApi.get(c).listenerCall(
            "verify", mapOf("email" to email.trim(), "code" to code.trim()), null)
        val o = parse(resp) ?: return L.t("Geen verbinding. Probeer het opnieuw.")
        if (!o.ok()) return o.str("error") ?: L.t("Niet gelukt.")
        // A successful reply without a token counts as a failure, and nothing is stored.
        val token = o.str("token") ?: return L.t("Niet gelukt.")
        val listener = o["listener"]?.jsonObject
        // Email and name come from the server's nested listener object, not from the typed email.
        // If that object is missing, both are stored as null.
        prefs(c).edit().putString("token", token)
            .putString("email", listener?.str("email"))
            .putString("name", listener?.str("name")).apply()
        // Building a fresh State resets lastSync to 0 until the push below succeeds.
        _state.value = State(listener?.str("email"), listener?.str("name"))
        (o["data"] as? JsonObject)?.let { merge(c, it) }
        push(c)  // lokale status ook omhoog
        return null
    }

    // ---------- Synchroniseren ----------

    suspend fun pull(c: Context) {
        val token = token(c) ?: return
        val resp = StreamTopApi.get(c).listenerCall("me", null, token)
        val o = parse(resp) ?: return
        if (!o.ok()) {
            // Only an explicit login flag logs the user out. Other errors keep the token for a
            // later retry.
            if (o.str("login") == "true") logoutLocal(c)
            return
        }
        val listener = o["listener"]?.jsonObject
        prefs(c).edit().putString("name", listener?.str("name")).apply()
        // copy keeps the email and lastSync, and only the name is replaced.
        _state.value = _state.value.copy(name = listener?.str("name"))
        (o["data"] as? JsonObject)?.let { merge(c, it) }
        push(c)  // nu de samengevoegde staat terugschrijven
    }

    /** Cloud-data ophalen en met de lokale stores samenvoegen (zoals bij app-start). */
    suspend fun mergeListenerData(c: Context) = pull(c)

    /** Cloud-staat → lokale stores (de cache die de app leest). */
    private suspend fun merge(c: Context, d: JsonObject) {
        val store = LocalStore(c)
        (d["local"] as? JsonObject)?.let { local ->
            store.syncImport(local.mapValues { (it.value as? JsonPrimitive)?.contentOrNull })
            // Een wekker die aan binnenkwam, wordt gepland zoals bij het bewaren.
            AlarmScheduler.apply(c, store.alarm.first())
        }
        (d["badges"] as? JsonObject)?.let { badges ->
            Badges.syncImport(c, badges.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: "" })
        }
        // Chat-naam alleen als lokaal nog niets staat.
        val extras = c.getSharedPreferences("extras", Context.MODE_PRIVATE)
        val name = d.str("chat_name")
        // Uses the server's chat_name, or else the account name. It writes only when the stored
        // chat name is missing or blank, so a local choice is never overwritten here.
        if (extras.getString("chat_name", "").isNullOrBlank() && (name ?: _state.value.name) != null)
            extras.edit().putString("chat_name", name ?: _state.value.name).apply()
    }

    /** Lokale staat → cloud. */
    suspend fun push(c: Context) {
        val token = token(c) ?: return
        val local = LocalStore(c).syncExport()
        val badges = Badges.syncExport(c)
        // For example, "3,x,7" gives [3, 7]. A missing key becomes "", which splits to [""] and
        // gives an empty list.
        val favorites = (local["favorites"] ?: "").split(',').mapNotNull { it.toIntOrNull() }
        val data = buildJsonObject {
            put("v", 1)
            put("favorites", JsonArray(favorites.map { JsonPrimitive(it) }))
            put("local", JsonObject(local.mapValues { JsonPrimitive(it.value) }))
            put("badges", JsonObject(badges.mapValues { JsonPrimitive(it.value) }))
            c.getSharedPreferences("extras", Context.MODE_PRIVATE)
                .getString("chat_name", null)?.let { put("chat_name", it) }
        }
        val resp = StreamTopApi.get(c).listenerCall(
            "save", mapOf("data" to data.toString()), token)
        parse(resp)?.let { o ->
            if (o.ok()) {
                val now = System.currentTimeMillis()
                // "synced" moves only when the server answers ok. A failed save leaves lastSync as
                // it was.
                prefs(c).edit().putLong("synced", now).apply()
                _state.value = _state.value.copy(lastSync = now)
            }
        }
    }

    /** Te roepen na elke wijziging die de cloud-staat raakt: na 3 s stilte
     *  opslaan (samengevoegde schrijfbeweging). */
    fun changed(c: Context) {
        if (token(c) == null) return
        // Each call restarts the countdown. Changes at 0 s and 2 s lead to a single push at about
        // 5 s.
        pushJob?.cancel()
        pushJob = scope.launch { delay(3000); push(c.applicationContext) }
    }

    // ---------- Naam / afmelden ----------

    suspend fun rename(c: Context, name: String): String? {
        // When not logged in, this returns null, which is the same result as success.
        val token = token(c) ?: return null
        val resp = StreamTopApi.get(c).listenerCall(
            "name", mapOf("name" to name.trim()), token)
        val o = parse(resp) ?: return L.t("Geen verbinding.")
        if (!o.ok()) return o.str("error") ?: L.t("Niet gelukt.")
        // Stores the name the server returns, not the input. It also overwrites chat_name every
        // time, unlike merge.
        prefs(c).edit().putString("name", o.str("name")).apply()
        _state.value = _state.value.copy(name = o.str("name"))
        c.getSharedPreferences("extras", Context.MODE_PRIVATE)
            .edit().putString("chat_name", o.str("name")).apply()
        return null
    }

    suspend fun logout(c: Context) {
        token(c)?.let {
            // The server's reply is ignored, so the local logout runs even if this call fails.
            StreamTopApi.get(c).listenerCall("logout", emptyMap(), it)
        }
        logoutLocal(c)
    }

    /** Account bij de server verwijderen en de lokale staat wissen. */
    suspend fun deleteAccount(c: Context) {
        token(c)?.let {
            // As with logout, the local state is wiped whatever the server answers.
            StreamTopApi.get(c).listenerCall("delete", emptyMap(), it)
        }
        logoutLocal(c)
    }

    private fun logoutLocal(c: Context) {
        // Clears only the "listener" preferences. LocalStore, Badges and the extras chat name are
        // left in place.
        prefs(c).edit().clear().apply()
        _state.value = State()
    }
}
