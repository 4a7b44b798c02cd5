package nl.evsator.app.data

import android.content.Context
import android.net.Uri
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import nl.evsator.app.i18n.L
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Haalt data op bij de site.
 *
 * Twee bronnen: de publieke endpoints (berichtenbalk, duimen) én het ingelogde
 * gedeelte (status, stationslook, statistieken, pushregistratie).
 */
class StreamTopApi private constructor(context: Context) {

    // De URL is instelbaar via system property, zodat voor tests een eigen
    // (lokale) site kan worden gekozen. Zie [DEFAULT_BASE_URL].
    val baseUrl: String = System.getProperty("streamtop.baseUrl", DEFAULT_BASE_URL)
        .removeSuffix("/")

    // De app mag niet blijven hangen als de server stilvalt.
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        // OkHttp hergebruikt keep-alive verbindingen per host, dus de handshake
        // gebeurt alleen de eerste keer.
        .connectionPool(okhttp3.ConnectionPool(16, 5, TimeUnit.MINUTES))
        .build()

    /** Serialiseert booleans/getallen zoals onze interface ze verwacht. */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    // MARK: - Ingelogde luisteraar (/api.php)

    /** Haalt de data van een luisteraar op: in-vragen, ontvangen, geschiedenis. */
    suspend fun userSuccess(stationId: Int, userId: Int): UserSuccessResponse {
        // Station and user ids are plain integers and need no encoding.
        val q = "a=user_success&id=" + stationId + "&uid=" + userId
        return decodeOr(
            UserSuccessResponse.serializer(),
            authGet(q),
            UserSuccessResponse(),
        )
    }

    /** Zoekt achter de gekozen seizoen aan tegoed-aanvragen een gewenst nummer. */
    suspend fun search(stationId: Int, query: String): SearchResponse {
        // The query is encoded so spaces and ampersands cannot split the query string, e.g. "rock
        // & roll" becomes "rock%20%26%20roll".
        val q = "a=search&id=" + stationId + "&q=" + Uri.encode(query)
        return decodeOr(SearchResponse.serializer(), authGet(q), SearchResponse())
    }

    // MARK: - Publiek (geen login nodig)

    suspend fun statusPublic(stationId: Int): StatusPublic =
        try {
            val ser = StatusPublic.serializer()
            // A failed request and an unreadable body both give an empty StatusPublic, so callers
            // cannot tell them apart.
            val s = get("/top30.php?a=status&id=" + stationId)
            decodeOr(ser, s, StatusPublic())
        } catch (t: Throwable) {
            StatusPublic()
        }

    suspend fun statusOwner(stationId: Int): StatusOwnerResult =
        withContext(Dispatchers.Default) {
            try {
                val ser = StatusOwner.serializer()
                val s = "a=status&id=" + stationId
                val body = authGet(s)
                // This fallback covers a body that cannot be read as a status. A failed request
                // ends in the catch below with the connection message instead.
                val status = decodeOr(
                    ser,
                    body,
                    StatusOwner(error = L.t("Kan de stationsstatus niet laden")),
                )
                StatusOwnerResult(status = status)
            } catch (e: Exception) {
                StatusOwnerResult(
                    status = StatusOwner(error = L.t("Geen verbinding. Probeer het later opnieuw.")),
                )
            }
        }

    suspend fun statusUpdate(stationId: Int, domain: String): StatusOwnerResult =
        withContext(Dispatchers.Default) {
            try {
                val ser = nl.evsator.app.data.model.StatusOwnerResult.serializer()
                // The domain is encoded for the same reason, because it may contain characters
                // that are reserved in a query.
                val s = "a=status_update&id=" + stationId + "&domein=" + Uri.encode(domain)
                val body = authGet(s)
                decodeOr(ser, body, StatusOwnerResult(error = L.t("Geen verbinding. Probeer het later opnieuw.")))
            } catch (e: Exception) {
                StatusOwnerResult(error = L.t("Geen verbinding. Probeer het later opnieuw."))
            }
        }

    suspend fun savePageConfig(stationId: Int, page: String, containerId: String = ""): SavePageConfigResult =
        withContext(Dispatchers.Default) {
            try {
                val ser = nl.evsator.app.data.model.SavePageConfigResult.serializer()
                // Only these pages are mapped. Any other page name returns an error without a
                // network call, and the container is sent only for top30 when it is not blank.
                val s = when {
                    page == "top30" && containerId.isNotBlank() ->
                        "top30?id=" + stationId + "&a=create&container=" + Uri.encode(containerId)
                    page == "top30" -> "top30?id=" + stationId + "&a=create"
                    page == "charts" -> "charts?id=" + stationId + "&a=create"
                    page == "tracks" -> "tracks?id=" + stationId + "&a=create"
                    page == "legenda" -> "legenda?id=" + stationId + "&a=save"
                    page == "omroepnaam" -> "omroepnaam?id=" + stationId + "&a=save"
                    else -> null
                } ?: return@withContext SavePageConfigResult(error = L.t("Kan deze instellingen niet opslaan"))
                val body = authGet(s)
                decodeOr(ser, body, SavePageConfigResult(error = L.t("Geen verbinding. Probeer het later opnieuw.")))
            } catch (e: Exception) {
                SavePageConfigResult(error = L.t("Geen verbinding. Probeer het later opnieuw."))
            }
        }

    /**
     * max is passed through unchanged as the item limit for the server. Any failure gives an empty
     * MsgbarPublic.
     */
    suspend fun msgbar(sid: Int, max: Int): MsgbarPublic =
        try {
            val ser = MsgbarPublic.serializer()
            val s = "/msgbar_api?id=" + sid + "&max=" + max
            decodeOr(ser, get(s), MsgbarPublic())
        } catch (t: Throwable) {
            MsgbarPublic()
        }

    /**
     * This only builds the URL and does no request. The cap value is encoded so it stays one query
     * parameter.
     */
    fun msgbarCapUrl(sid: Int, cap: String): String =
        baseUrl + "/msgbar_api?id=" + sid + "&cap=" + Uri.encode(cap)

    /** Verstuurt een formulier naar de publieke berichtenbalk. */
    suspend fun msgbarPost(sid: Int, fields: Map<String, String>): MsgbarPostResult =
        withContext(Dispatchers.IO) {
            try {
                // FormBody encodes each key and value, so fields can hold any text. An empty map
                // posts an empty form.
                val form = FormBody.Builder().apply {
                    fields.forEach { (k, v) -> add(k, v) }
                }.build()
                val request = Request.Builder()
                    .url("$baseUrl/msgbar_api?id=$sid")
                    .post(form)
                    .build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    decodeOr(
                        MsgbarPostResult.serializer(),
                        body,
                        MsgbarPostResult(error = L.t("Versturen lukte niet.")),
                    )
                }
            } catch (t: Throwable) {
                MsgbarPostResult(error = L.t("Geen verbinding."))
            }
        }

    /** Laadt de berichtenbalk voor de eigenaar. */
    suspend fun msgbarOwner(sid: Int): MsgbarOwner =
        withContext(Dispatchers.IO) {
            try {
                // Owner calls add the app headers, unlike the public msgbar calls, which go out
                // without them.
                val request = Request.Builder().url("$baseUrl/app_msgbar?id=$sid").appHeaders().get().build()
                client.newCall(request).execute().use { resp ->
                    val body = resp.body?.string().orEmpty()
                    decodeOr(
                        MsgbarOwner.serializer(),
                        body,
                        MsgbarOwner(error = L.t("Kan de berichtenbalk niet laden.")),
                    )
                }
            } catch (t: Throwable) {
                MsgbarOwner(error = L.t("Geen verbinding."))
            }
        }

    suspend fun msgbarOwnerDo(sid: Int, fields: Map<String, String>): MsgbarOwner =
        withContext(Dispatchers.IO) {
            val form = FormBody.Builder().apply {
                fields.forEach { (k, v) -> add(k, v) }
            }.build()
            val request = Request.Builder().url("$baseUrl/app_msgbar?id=$sid").appHeaders().post(form).build()
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                decodeOr(
                    MsgbarOwner.serializer(),
                    body,
                    MsgbarOwner(error = L.t("Kan de berichtenbalk niet laden.")),
                )
            }
        }

    /**
     * This goes through authGet, so it needs a login even though it returns the public look.
     * Failures give an empty look.
     */
    suspend fun stationLook(stationId: Int): StationLookPublic =
        try {
            val ser = StationLookPublic.serializer()
            val s = "a=station_look&id=" + stationId
            val body = authGet(s)
            decodeOr(ser, body, StationLookPublic())
        } catch (t: Throwable) {
            StationLookPublic()
        }

    /** Duim-statistieken van nummers voor de omroepeigenaar. */
    suspend fun ownerThumbs(stationId: Int, days: Int): OwnerThumbs =
        try {
            val path = "/song_thumb?owner=1&sid=" + stationId + "&days=" + days
            // This decodes directly instead of through decodeOr, so a body that cannot be parsed
            // also lands in the catch and yields empty stats.
            json.decodeFromString(OwnerThumbs.serializer(), get(path))
        } catch (t: Throwable) {
            OwnerThumbs()
        }

    /** Show-statistieken voor de eigenaar. */
    suspend fun showStats(stationId: Int): ShowStatsResponse {
        val s = "a=show_stats&id=" + stationId
        return decodeOr(ShowStatsResponse.serializer(), authGet(s), ShowStatsResponse())
    }

    /** Registreert dit toestel voor pushberichten. */
    suspend fun pushRegister(
        token: String,
        favs: String,
        live: Boolean,
        cam: Boolean,
        notifyRequests: Boolean,
        ): String? = authPost(
        "a=push_register",
        mapOf(
            "token" to token,
            "favs" to favs,
            "live" to if (live) "1" else "0",
            "cam" to if (cam) "1" else "0",
            "requests" to if (notifyRequests) "1" else "0",
            "lang" to L.lang,
            "v" to "42",
        ),
    )

    companion object {
        @Volatile
        private var instance: StreamTopApi? = null

        // Double-checked locking: the volatile field lets a second thread see a fully built
        // instance, and the lock only runs while it is still null. The application context is
        // stored so the singleton never holds on to an Activity.
        fun get(context: Context): StreamTopApi =
            instance ?: synchronized(this) {
                instance ?: StreamTopApi(context.applicationContext).also { instance = it }
            }
    }
}
