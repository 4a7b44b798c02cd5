/*
 * Wraps one OkHttp client and one lenient Json decoder behind suspend calls to the site's
 * endpoints. Each call builds a request against baseUrl, runs it on the IO dispatcher and decodes
 * the body into a response model or a raw JsonObject. All requests share a persistent cookie jar
 * and an interceptor that adds accept-language. Requests built with appHeaders also carry an app
 * marker and the DJ token kept in private preferences; djLogin writes that token and logout clears
 * it. Failure handling differs: plain readers like stations propagate network and decode errors,
 * decodeOr calls only replace an unparseable body with a fallback, and runCatching or try calls
 * also absorb network exceptions.
 */
package nl.evsator.app.data

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import nl.evsator.app.i18n.L
import nl.evsator.app.i18n.LanguageManager
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

val USER_AGENT = "ExampleRadioApp/2.5.2 (Android)"

/**
 * Thin client for the EvsaTor web API:
 *  - /app_api      (JSON)  — stations, categories, chart, contest, schedule
 */
class StreamTopApi private constructor(context: Context) {

    companion object {
        @Volatile private var INSTANCE: StreamTopApi? = null
        /**
         * Double-checked locking: the volatile read lets callers skip the lock once INSTANCE is
         * set, and the second check inside synchronized stops two racing threads from each
         * building a client. Only the application context is passed on, so an Activity handed to
         * get() is not kept alive by the singleton.
         */
        fun get(context: Context): StreamTopApi =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: StreamTopApi(context.applicationContext).also { INSTANCE = it }
            }
        const val DEFAULT_BASE_URL = "https://app-server.example"
    }

    // De URL is instelbaar via system property, zodat voor tests een eigen
    // (lokale) site kan worden gekozen. Zie [DEFAULT_BASE_URL].
    val baseUrl: String = System.getProperty("streamtop.baseUrl", DEFAULT_BASE_URL)
        .removeSuffix("/")
    /**
     * The private "auth" preferences file is the only store for the DJ token below. Every read of
     * djToken goes back to it, so a token saved by djLogin is seen by the next request without any
     * in-memory copy.
     */
    private val authPrefs = context.applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)

    // DJ login token, kept locally and sent as X-DJ-Token by appHeaders().
    private var djToken: String?
        get() = authPrefs.getString("dj_token", null)
        set(v) = authPrefs.edit().apply { if (v == null) remove("dj_token") else putString("dj_token", v) }.apply()

    /**
     * This lenient decoder is shared by every parse in the class. Unknown keys are skipped. A null
     * or invalid value for a non-nullable field that has a default is replaced by that default.
     * Missing nullable fields become null. That lets the response models decode partial server
     * replies instead of throwing.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        explicitNulls = false
        isLenient = true
    }

    /**
     * This is the single client for the singleton. Every call, cookiesForSite and
     * importSiteCookies share its cookie jar. With connect and read timeouts of 15 and 20 seconds,
     * a stalled server makes execute throw rather than hang.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(PersistentCookieJar(context.applicationContext))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // This interceptor runs for every call made on this client, so even requests built
                // without appHeaders get a language. acceptLanguage is read per request, which
                // means a language switch applies to the next call. header() replaces any earlier
                // value rather than adding a second one.
                val req = chain.request().newBuilder()
                    .header("accept-language", LanguageManager.acceptLanguage)
                    .build()
                return chain.proceed(req)
            }
        })
        .build()

    /** Adds the app's identifying headers and, when logged in as DJ, the DJ token. */
    internal fun Request.Builder.appHeaders(): Request.Builder {
        // header() replaces instead of appending, so applying appHeaders twice to one builder
        // still leaves one copy of each. When no token is stored, X-DJ-Token is simply left off
        // rather than sent empty.
        header("X-EvsaTor-App", "1")
        djToken?.let { header("X-DJ-Token", it) }
        return this
    }

    /**
     * The blocking execute runs on Dispatchers.IO, so callers may suspend from the main thread.
     */
    private suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        // appHeaders() is not applied here, so these GETs carry neither X-EvsaTor-App nor
        // X-DJ-Token. Cookies from the jar are still sent.
        val req = Request.Builder().url("$baseUrl$path").get().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // A failed status with a non-blank body is still returned, so a JSON error payload
            // reaches the decoder. Only a failed status with a blank body becomes an IOException;
            // for example, a 500 with an empty body throws "HTTP 500". A 200 with an empty body
            // returns "" and makes the decoder throw.
            if (!resp.isSuccessful && body.isBlank()) throw IOException("HTTP ${resp.code}")
            body
        }
    }

    /**
     * These public readers call get() and decodeFromString directly, without a fallback. An
     * IOException or a SerializationException therefore reaches the caller, who must handle it.
     */
    suspend fun stations(): StationsResponse =
        json.decodeFromString(StationsResponse.serializer(), get("/app_api?a=stations"))

    suspend fun categories(): List<Category> =
        json.decodeFromString(CategoriesResponse.serializer(), get("/app_api?a=categories")).categories

    suspend fun chart(): ChartResponse =
        json.decodeFromString(ChartResponse.serializer(), get("/app_api?a=chart"))

    suspend fun contest(): ContestResponse =
        json.decodeFromString(ContestResponse.serializer(), get("/app_api?a=contest"))

    suspend fun schedule(stationId: Int): ScheduleResponse =
        json.decodeFromString(ScheduleResponse.serializer(), get("/app_api?a=schedule&id=$stationId"))

    // ---- Cam Chat --------------------------------------------------------------
    // Any network or parse error yields an empty CamChatResponse instead of throwing.

    suspend fun camChatGet(stationId: Int, after: Long): CamChatResponse = withContext(Dispatchers.IO) {
        // The outer runCatching covers the execute itself, so a timeout or refused connection also
        // becomes an empty response. decodeOr handles a body that is not valid chat JSON. The HTTP
        // status is never checked.
        runCatching {
            val req = Request.Builder().url("$baseUrl/cam_chat?id=$stationId&after=$after").get().build()
            client.newCall(req).execute().use { resp ->
                decodeOr(CamChatResponse.serializer(), resp.body?.string().orEmpty(), CamChatResponse())
            }
        }.getOrDefault(CamChatResponse())
    }

    suspend fun camChatSend(stationId: Int, name: String?, text: String): CamChatResponse =
        withContext(Dispatchers.IO) {
            // name.orEmpty() keeps both form fields present even when no name is given. No app
            // headers are added here, so the only identification sent is whatever cookies the jar
            // holds for the site.
            runCatching {
                val req = Request.Builder()
                    .url("$baseUrl/cam_chat_post?id=$stationId")
                    .post(FormBody.Builder().add("name", name.orEmpty()).add("text", text).build())
                    .build()
                client.newCall(req).execute().use { resp ->
                    decodeOr(CamChatResponse.serializer(), resp.body?.string().orEmpty(), CamChatResponse())
                }
            }.getOrDefault(CamChatResponse())
        }

    /** Raw app config JSON, fetched without auth. */
    suspend fun appConfigRaw(): String = get("/app_api?a=config")

    /**
     * Parsing is kept apart from appConfigRaw, so a raw string fetched earlier can be decoded
     * later. Bad JSON gives null here instead of throwing.
     */
    fun parseAppConfig(body: String): AppConfig? =
        runCatching { json.decodeFromString(AppConfig.serializer(), body) }.getOrNull()

    // ---- App configuration ---------------------------------------------------------

    suspend fun appConfigSet(fields: Map<String, String>): AppConfig =
        decodeOr(AppConfig.serializer(), authPost("a=app_config_set", fields), AppConfig(false, L.t("Niet gelukt.")))

    suspend fun appConfigRemove(kind: String): AppConfig {
        // Going through authPost sends cookies and the app and DJ headers. decodeOr only guards
        // decoding, so a network exception from authPost still escapes to the caller.
        val body = authPost("a=app_config_remove", mapOf("kind" to kind))
        return decodeOr(AppConfig.serializer(), body, AppConfig(error = L.t("Niet gelukt.")))
    }

    suspend fun appConfigUpload(kind: String, bytes: ByteArray, mime: String): AppConfig = withContext(Dispatchers.IO) {
        // The extension is chosen by substring of the MIME type: "image/png" gives ".png", and
        // "image/heic" falls through to ".jpg". It only names the upload in Content-Disposition.
        val ext = when {
            mime.contains("png") -> ".png"; mime.contains("gif") -> ".gif"
            mime.contains("webp") -> ".webp"; else -> ".jpg"
        }
        // kind is URL-encoded because it goes into the query string. The body is the raw bytes
        // with the given type, not multipart. A malformed mime string makes toMediaType throw
        // before anything is sent.
        val req = Request.Builder()
            .url("$baseUrl/app_auth?a=app_config_upload&kind=" + URLEncoder.encode(kind, "UTF-8"))
            .appHeaders()
            .post(bytes.toRequestBody(mime.toMediaType()))
            .header("Content-Disposition", "attachment; filename=\"upload$ext\"")
            .build()
        // The status is not checked, so an error page that is not AppConfig JSON decodes to the
        // "Niet gelukt." fallback.
        val body = client.newCall(req).execute().use { it.body?.string() ?: "" }
        decodeOr(AppConfig.serializer(), body, AppConfig(error = L.t("Niet gelukt.")))
    }

    /**
     * The query is form-encoded as UTF-8, so "a b&c" is sent as "a+b%26c" and cannot break the
     * URL.
     */
    suspend fun songSearch(q: String): SongSearchResponse =
        json.decodeFromString(SongSearchResponse.serializer(), get("/app_api?a=song_search&q=" + URLEncoder.encode(q, "UTF-8")))

    suspend fun guide(): ScheduleResponse =
        json.decodeFromString(ScheduleResponse.serializer(), get("/app_api?a=guide"))

    /**
     * count defaults to 10 and is passed through unchanged. Like the other get() readers, this
     * propagates network and decode errors.
     */
    suspend fun nowPlaying(stationId: Int, count: Int = 10): NowPlaying =
        json.decodeFromString(NowPlaying.serializer(), get("/stream_nowplaying?id=$stationId&count=$count&src=app"))

    suspend fun listenerHistory(stationId: Int, hours: Int = 24): ListenerHistory =
        json.decodeFromString(ListenerHistory.serializer(), get("/public_stream_data?id=$stationId&hours=$hours"))

    // GET naar /app_auth; een lege body wordt "".
    private suspend fun authGet(query: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl/app_auth?$query").appHeaders().get().build()
        // Unlike get(), the status code is ignored and the body is returned as is. Callers
        // therefore judge success only from the decoded JSON, while connection failures still
        // throw.
        client.newCall(req).execute().use { it.body?.string() ?: "" }
    }

    // POST naar /app_auth met de velden als formulier; een lege body wordt "".
    private suspend fun authPost(query: String, fields: Map<String, String>): String = withContext(Dispatchers.IO) {
        // Fields are added in the map's iteration order. An empty map still produces a POST with
        // an empty form body.
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url("$baseUrl/app_auth?$query").appHeaders().post(form).build()
        client.newCall(req).execute().use { it.body?.string() ?: "" }
    }

    // (ok, fout) — verwijdert één cam-chatbericht.
    suspend fun camChatDelete(stationId: Int, msgId: Long, block: Boolean): Pair<Boolean, String?> = runCatching {
        // block is sent as "1" when true and as an empty string when false, not as "0".
        val body = authPost("a=cam_chat_del", mapOf(
            "stream_id" to stationId.toString(),
            "id" to msgId.toString(),
            "block" to (if (block) "1" else ""),
        ))
        // The cast throws when the body is not a JSON object, such as an array or an empty reply,
        // and runCatching turns that into (false, "Niet gelukt."). ok counts as true only when its
        // primitive text is "true", so a JSON true or the string "true" passes, while the number 1
        // does not.
        val o = json.parseToJsonElement(body) as JsonObject
        ((o["ok"] as? JsonPrimitive)?.content == "true") to ((o["error"] as? JsonPrimitive)?.content)
    }.getOrDefault(false to L.t("Niet gelukt."))

    /** Calls the listener endpoint; returns an empty string on failure. */
    suspend fun listenerCall(action: String, fields: Map<String, String>?, token: String?): String =
        runCatching {
            // runCatching wraps the whole withContext block, so timeouts, connection errors and
            // body read errors all collapse to an empty string.
            withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("$baseUrl/listener?a=$action").appHeaders()
                    .apply { if (token != null) header("X-Listener-Token", token) }
                // A null fields map means GET. Any non-null map, even an empty one, makes a POST
                // form. The optional listener token travels in X-Listener-Token next to the app
                // headers.
                val request = if (fields == null) req.get().build()
                else {
                    val form = FormBody.Builder()
                    fields.forEach { (k, v) -> form.add(k, v) }
                    req.post(form.build()).build()
                }
                client.newCall(request).execute().use { it.body?.string().orEmpty() }
            }
        }.getOrElse { "" }

    // --- Loved songs ----------------
    suspend fun lovedSongs(days: Int, stationId: Int = 0): LovedResponse =
        runCatching {
            // A stationId of 0 or below leaves sid out to cover all stations. For example,
            // stationId 7 adds "&sid=7". The limit is fixed at 25.
            val sid = if (stationId > 0) "&sid=$stationId" else ""
            json.decodeFromString(
                LovedResponse.serializer(),
                get("/song_thumb?top=1&days=$days&limit=25$sid")
            )
        }.getOrElse { LovedResponse() }

    // --- Song art --------------------------------------------
    suspend fun songThumb(stationId: Int, version: Int? = null): SongThumb =
        runCatching {
            withContext(Dispatchers.IO) {
                // The optional version only changes the URL; for example, version 3 appends
                // "&v=3", and null leaves it off.
                val v = if (version != null) "&v=$version" else ""
                val request = Request.Builder()
                    .url("$baseUrl/song_thumb?sid=$stationId$v").appHeaders()
                    .get().build()
                client.newCall(request).execute().use {
                    // The body is decoded inside use, before the response is closed. An empty or
                    // invalid body throws there, and the outer getOrElse maps that to an empty
                    // SongThumb.
                    json.decodeFromString(SongThumb.serializer(), it.body?.string().orEmpty())
                }
            }
        }.getOrElse { SongThumb() }

    // --- User account -----------------
    //
    // Each call decodes with defaults, so a network blip or a backend hiccup
    // degrades to the fallback value rather than crashing the app.
    internal fun <T> decodeOr(ser: KSerializer<T>, body: String, fallback: T): T =
        runCatching { json.decodeFromString(ser, body) }.getOrElse { fallback }

    /**
     * An unparseable body gives a default MeResponse. Network exceptions from authGet are not
     * caught here.
     */
    suspend fun me(): MeResponse =
        decodeOr(MeResponse.serializer(), authGet("a=me"), MeResponse())

    /**
     * The outer runCatching also catches network errors from authGet, which decodeOr alone would
     * let through. Both kinds of failure end as an empty RegCategoriesResponse.
     */
    suspend fun regCategories(): RegCategoriesResponse =
        runCatching { decodeOr(RegCategoriesResponse.serializer(), authGet("a=reg_categories"), RegCategoriesResponse()) }
            .getOrDefault(RegCategoriesResponse())

    /**
     * Decode failures and network failures both end in the same "try again" message, so the caller
     * cannot tell them apart from the result alone.
     */
    suspend fun register(fields: Map<String, String>): RegisterResponse =
        runCatching {
            decodeOr(
                RegisterResponse.serializer(),
                authPost("a=register", fields),
                RegisterResponse(false, L.t("Aanmelden lukt nu niet. Controleer je verbinding en probeer het opnieuw."))
            )
        }.getOrDefault(RegisterResponse(false, L.t("Aanmelden lukt nu niet. Controleer je verbinding en probeer het opnieuw.")))

    suspend fun login(
        identifier: String,
        password: String,
        code: String?,
        remember: Boolean,
    ): AuthResponse = decodeOr(
        AuthResponse.serializer(),
        authPost(
            "a=login",
            buildMap {
                put("identifier", identifier)
                put("password", password)
                put("remember", if (remember) "1" else "0")
                // The code field is sent only when it is non-blank; a null or "  " code leaves it
                // out. A plain password login therefore posts three fields.
                if (!code.isNullOrBlank()) put("code", code)
            },
        ),
        AuthResponse(false, L.t("Inloggen lukt niet (geen verbinding of app_auth.php ontbreekt).")),
    )

    // DJ-login; bewaart bij succes het DJ-token.
    suspend fun djLogin(login: String, password: String, remember: Boolean): AuthResponse {
        val res = decodeOr(
            AuthResponse.serializer(),
            authPost("a=dj_login", mapOf("login" to login, "password" to password, "remember" to if (remember) "1" else "0")),
            AuthResponse(false, L.t("Inloggen lukt niet (geen verbinding of app_auth.php ontbreekt).")),
        )
        // Only a successful reply touches the stored token, and a failed login keeps any earlier
        // token. If the reply carries a null token, the setter removes the key, and later calls go
        // without X-DJ-Token.
        if (res.ok) djToken = res.djToken
        return res
    }

    suspend fun logout(who: String): SimpleResponse {
        val res = decodeOr(
            SimpleResponse.serializer(),
            authPost("a=logout", mapOf("who" to who)),
            SimpleResponse(),
        )
        // Any who other than "user" clears the DJ token, even when the reply did not decode. A
        // "user" logout leaves it in place. A network exception from authPost is thrown before
        // this line, so the token then stays.
        if (who != "user") djToken = null
        return res
    }

    // Cookies uit de cookie-jar van de client voor de basis-URL.
    fun cookiesForSite(): List<Cookie> =
        baseUrl.toHttpUrlOrNull()?.let { client.cookieJar.loadForRequest(it) } ?: emptyList()

    // "naam=waarde; naam2=waarde2" -> in de cookie-jar.
    fun importSiteCookies(cookieHeader: String?) {
        // Returns without changes when baseUrl does not parse as an HttpUrl or the header is null
        // or blank.
        val url = baseUrl.toHttpUrlOrNull() ?: return
        if (cookieHeader.isNullOrBlank()) return
        // Each ';' part is split at its first '=', so "a=1; b=x=y" yields a=1 and b=x=y. Parts
        // with no name before '=', such as "=v" or "flag", are dropped.
        val cookies = cookieHeader.split(';').mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) null else
                Cookie.Builder().name(part.substring(0, eq).trim()).value(part.substring(eq + 1).trim())
                    .hostOnlyDomain(url.host).path("/").secure().httpOnly().build()
        }
        // The jar is only written when at least one part parsed.
        if (cookies.isNotEmpty()) client.cookieJar.saveFromResponse(url, cookies)
    }

    suspend fun owner(): OwnerResponse =
        decodeOr(OwnerResponse.serializer(), authGet("a=owner"), OwnerResponse(false, L.t("Kan je stations niet laden.")))

    suspend fun manageGet(streamId: Int): ManageData =
        decodeOr(ManageData.serializer(), authGet("a=manage_get&id=$streamId"), ManageData(false, L.t("Kan het beheer niet laden.")))

    /**
     * The id pair is added last, so an "id" key already in fields is replaced by streamId. The
     * action string goes into the query unencoded.
     */
    suspend fun manageDo(action: String, streamId: Int, fields: Map<String, String>): ManageData =
        decodeOr(ManageData.serializer(), authPost("a=$action", fields + ("id" to streamId.toString())), ManageData(false, L.t("Niet gelukt.")))

    suspend fun bgUpload(streamId: Int, jpeg: ByteArray): ManageData =
        withContext(Dispatchers.IO) { bgUploadBody(streamId, jpeg, this@StreamTopApi) }

    suspend fun logoUpload(streamId: Int, img: ByteArray): ManageData =
        withContext(Dispatchers.IO) { logoUploadBody(streamId, img, this@StreamTopApi) }

    /** Stationschat lezen (berichten na `after`). */
    suspend fun stationChat(sid: Int, after: Long): StationChatResponse = withContext(Dispatchers.IO) {
        // Unlike camChatGet, this read adds the app headers and DJ token. The status is not
        // checked, and any failure gives an empty StationChatResponse.
        runCatching {
            val url = "$baseUrl/station_chat?sid=$sid&after=$after"
            val request = Request.Builder().url(url).appHeaders().get().build()
            client.newCall(request).execute().use { resp ->
                val body = resp.body?.string().orEmpty()
                decodeOr(StationChatResponse.serializer(), body, StationChatResponse())
            }
        }.getOrDefault(StationChatResponse())
    }

    suspend fun stationChatPost(sid: Int, fields: Map<String, String>): StationChatResponse =
        withContext(Dispatchers.IO) { stationChatPostBody(sid, this@StreamTopApi, fields) }

    /**
     * The try also catches the IOException that get() throws for a failed status with a blank
     * body, returning an empty MsgbarPublic.
     */
    internal suspend fun msgbar(sid: Int, max: Int = 20): MsgbarPublic =
        try {
            val ser = MsgbarPublic.serializer()
            val s = "/msgbar_api?id=" + sid + "&max=" + max
            decodeOr(ser, get(s), MsgbarPublic())
        } catch (t: Throwable) {
            MsgbarPublic()
        }

    /**
     * No request is made here; the method only builds a URL. Uri.encode turns a space in cap into
     * %20 rather than "+".
     */
    fun msgbarCapUrl(sid: Int, cap: String): String =
        baseUrl + "/msgbar_api?id=" + sid + "&cap=" + Uri.encode(cap)

    /** Verstuurt een formulier naar de publieke berichtenbalk. */
    suspend fun msgbarPost(sid: Int, name: String, message: String, cap: String, answer: String): MsgbarPostResult =
        withContext(Dispatchers.IO) {
            val fields = mapOf("name" to name, "message" to message, "cap" to cap, "answer" to answer)
            // Two fallbacks separate the cases. A reply that does not decode gives "Versturen
            // lukte niet.", while an exception from building or sending the call gives "Geen
            // verbinding.". No app headers are added.
            try {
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
                // This owner view goes out with the app headers and DJ token. A reply that does
                // not decode gives the load error, and a thrown exception gives "Geen
                // verbinding.".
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
            try {
                val form = FormBody.Builder().apply {
                    fields.forEach { (k, v) -> add(k, v) }
                }.build()
                // Owner actions are posted as a form to the same address used for loading. An
                // undecodable reply reuses the load error message.
                val request = Request.Builder().url("$baseUrl/app_msgbar?id=$sid").appHeaders().post(form).build()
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

    suspend fun stationLook(stationId: Int): StationLookPublic =
        try {
            val ser = StationLookPublic.serializer()
            val s = "a=station_look&id=" + stationId
            // This read goes through authGet, so the app headers are sent. The surrounding try
            // turns network exceptions into an empty StationLookPublic.
            val body = authGet(s)
            decodeOr(ser, body, StationLookPublic())
        } catch (t: Throwable) {
            StationLookPublic()
        }

    /** Duim-statistieken van nummers voor de omroepeigenaar. */
    suspend fun ownerThumbs(stationId: Int, days: Int): OwnerThumbs =
        try {
            val path = "/song_thumb?owner=1&sid=" + stationId + "&days=" + days
            // Any failure, including a blank error reply or a decode error, gives an empty
            // OwnerThumbs.
            json.decodeFromString(OwnerThumbs.serializer(), get(path))
        } catch (t: Throwable) {
            OwnerThumbs()
        }

    /** Show-statistieken voor de eigenaar. */
    suspend fun showStats(stationId: Int): ShowStatsResponse {
        val s = "a=show_stats&id=" + stationId
        // decodeOr covers a bad body, but network exceptions from authGet reach the caller.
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

    /** Kaart met luisteraars. */
    suspend fun listenersMap(streamId: Int, days: Int): ListenerMap =
        decodeOr(ListenerMap.serializer(), authGet("a=listeners_map&id=$streamId&days=$days"),
            ListenerMap(error = L.t("Kan de kaart niet laden.")))

    /** Cijfers van het eigen station. */
    suspend fun ownerStats(streamId: Int): OwnerStats =
        decodeOr(OwnerStats.serializer(), authGet("a=owner_stats&id=$streamId"),
            OwnerStats(error = L.t("Kan de cijfers niet laden.")))

    /** De eigen stations. */
    suspend fun djStreams(): DjResponse =
        decodeOr(DjResponse.serializer(), authGet("a=dj_streams"),
            DjResponse(error = L.t("Kan je stations niet laden.")))

    /** Verzoekjes van luisteraars. */
    suspend fun requests(streamId: Int, tab: String): RequestsResponse =
        decodeOr(RequestsResponse.serializer(), authGet("a=requests&stream_id=$streamId&tab=$tab"),
            RequestsResponse(error = L.t("Kan de verzoekjes niet laden.")))

    /** Eén verzoekje wissen (id) of alles wissen (clear). */
    suspend fun deleteRequest(streamId: Int, id: Long?): SimpleResponse =
        decodeOr(SimpleResponse.serializer(), authPost("a=request_delete", buildMap {
            put("stream_id", streamId.toString())
            // A null id sends clear=1 in place of id; for example, deleteRequest(5, null) posts
            // stream_id=5 and clear=1.
            if (id != null) put("id", id.toString()) else put("clear", "1")
        }), SimpleResponse(error = L.t("Niet gelukt.")))

    /** Status van een verzoekje zetten. */
    suspend fun setRequestStatus(streamId: Int, id: Long, status: String): SimpleResponse =
        decodeOr(SimpleResponse.serializer(), authPost("a=request_set", mapOf(
            "stream_id" to streamId.toString(), "id" to id.toString(), "status" to status)),
            SimpleResponse(error = L.t("Niet gelukt.")))

    /** URL voor een pagina; null bij fout. */
    suspend fun handoff(path: String): String? = runCatching {
        // The path is form-encoded into p. A reply with ok=false, an unparseable body and a
        // network error all end as null.
        val body = authGet("a=handoff&p=${URLEncoder.encode(path, "UTF-8")}")
        json.decodeFromString(HandoffResponse.serializer(), body).takeIf { it.ok }?.url
    }.getOrNull()

    /** Het verzoekformulier. */
    suspend fun requestForm(stationId: Int): RequestForm =
        decodeOr(RequestForm.serializer(), authGet("a=request_form&id=$stationId"),
            RequestForm(reason = L.t("Kan het formulier niet laden.")))

    /** Een verzoekje versturen; push_token is de push-token van dit apparaat. */
    suspend fun sendSongRequest(stationId: Int, song: String, name: String,
                                message: String, token: String): SimpleResponse =
        decodeOr(SimpleResponse.serializer(), authPost("a=song_request&id=$stationId", mapOf(
            "song" to song, "name" to name, "message" to message, "t" to token,
            "website" to "",   // altijd leeg verstuurd
            "push_token" to Extras.pushToken.orEmpty())),
            SimpleResponse(error = L.t("Versturen is niet gelukt.")))

    // --- Camera / uitzenden (gekoppeld aan de account) -----------------------------------------

    /** Camera-instellingen; `asDj` vraagt ze op als dj in plaats van als eigenaar. */
    suspend fun camCfg(asDj: Boolean = false): CamCfg =
        decodeOr(CamCfg.serializer(), authGet("a=cam_cfg&as=${if (asDj) "dj" else "owner"}"),
            CamCfg(false, L.t("Kan de camera-instellingen niet laden.")))

    /** De publieke chat van een live stream (GET gate, op id). */
    suspend fun camChat(streamId: Int, after: Long): JsonObject = withContext(Dispatchers.IO) {
        runCatching {
            // The raw object is returned without a model. A non-object reply or any failure gives
            // an empty object, so callers must treat missing keys as "no data". No app headers are
            // sent.
            client.newCall(Request.Builder().url("$baseUrl/cam_chat?id=$streamId&after=$after").build())
                .execute().use { r -> json.parseToJsonElement(r.body?.string().orEmpty()) as JsonObject }
        }.getOrElse { JsonObject(emptyMap()) }
    }

    /** Stuur een chatbericht in de live stream van je ingelogde zender. */
    suspend fun camChatSay(streamId: Int, text: String): SimpleResponse =
        decodeOr(SimpleResponse.serializer(),
            authPost("a=cam_chat_say", mapOf("stream_id" to "$streamId", "text" to text)),
            SimpleResponse(false, L.t("Versturen lukte niet.")))

    /** Moderatie: verwijder een chatbericht (block = ook die user blokkeren). */
    suspend fun camChatDel(streamId: Int, id: Long, block: Boolean): SimpleResponse =
        decodeOr(SimpleResponse.serializer(),
            authPost("a=cam_chat_del", mapOf("stream_id" to "$streamId", "id" to "$id", "block" to if (block) "1" else "")),
            SimpleResponse(false, L.t("Niet gelukt.")))

    // --- Statistieken & admin -------------------------------------------------------------------

    /** Stuurt een analytics-event naar de website; het antwoord wordt genegeerd. */
    suspend fun track(fields: Map<String, String>) { authPost("a=track", fields) }


    /**
     * GET (of POST als `fields` gegeven is) tegen admin_app met ?a=<action> in de URL. Geeft de
     * JSON-body terug, of ok=false met een foutmelding als het verzoek mislukt.
     */
    suspend fun adminApp(action: String, fields: Map<String, String>? = null): JsonObject = withContext(Dispatchers.IO) {
        runCatching {
            // The builder defaults to GET. A non-null fields map switches it to a POST form, even
            // when the map is empty.
            val b = Request.Builder().url("$baseUrl/admin_app?a=$action").appHeaders()
            fields?.let { m -> b.post(FormBody.Builder().apply { m.forEach { (k, v) -> add(k, v) } }.build()) }
            // On failure, the fallback has the same ok and error keys as a server error, so
            // callers can read one format for both.
            client.newCall(b.build()).execute().use { r -> json.parseToJsonElement(r.body?.string().orEmpty()) as JsonObject }
        }.getOrElse { JsonObject(mapOf("ok" to JsonPrimitive(false), "error" to JsonPrimitive(L.t("Geen verbinding.")))) }
    }

    // --- Camera aan/uit -------------------------------------------------------------------------

    suspend fun appStats(): JsonObject = runCatching {
        // Both a parse failure and a network failure give an object holding only ok=false.
        json.parseToJsonElement(authGet("a=app_stats")) as JsonObject
    }.getOrElse { JsonObject(mapOf("ok" to JsonPrimitive(false))) }

    /** Schakel de camera voor deze zender in. */
    suspend fun camEnable(streamId: Int): SimpleResponse =
        decodeOr(SimpleResponse.serializer(),
            authPost("a=cam_enable", mapOf("stream_id" to "$streamId")), SimpleResponse(false, L.t("Niet gelukt.")))

    /** Post de velden als formulier naar `/cam_signal`. Bij een netwerk- of parsefout komt
     *  `{"ok":false,"net":true}` terug. */
    suspend fun camPost(fields: Map<String, String>): JsonObject = withContext(Dispatchers.IO) {
        // The form is built outside runCatching, so only the call and the parse are covered. On
        // failure, net=true is added next to ok=false. No app headers are sent.
        val body = FormBody.Builder()
        fields.forEach { (k, v) -> body.add(k, v) }
        val request = Request.Builder().url("$baseUrl/cam_signal").post(body.build()).build()
        runCatching { client.newCall(request).execute().use { json.parseToJsonElement(it.body?.string().orEmpty()) as JsonObject } }
            .getOrElse { JsonObject(mapOf("ok" to JsonPrimitive(false), "net" to JsonPrimitive(true))) }
    }

    /** Pollt reacties na [after] op `/cam_react`; bij een fout komt een leeg object terug. */
    suspend fun camReact(streamId: Int, after: Long): JsonObject = withContext(Dispatchers.IO) {
        runCatching {
            // counts=1 is always sent. A failure returns the same empty object as camChat.
            client.newCall(Request.Builder().url("$baseUrl/cam_react?id=$streamId&after=$after&counts=1").build())
                .execute().use { json.parseToJsonElement(it.body?.string().orEmpty()) as JsonObject }
        }.getOrElse { JsonObject(emptyMap()) }
    }

    /**
     * Post de velden samen met de `snap`-JPEG als multipart naar `/cam_signal`. Het antwoord
     * wordt genegeerd; alleen een fout bij het versturen geeft een mislukt [Result].
     */
    suspend fun camSnap(fields: Map<String, String>, jpeg: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        // Fields become text parts ahead of the "snap" file part. The response is closed unread,
        // so an error status still yields a successful Result.
        runCatching {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            fields.forEach { (k, v) -> body.addFormDataPart(k, v) }
            body.addFormDataPart("snap", "snap.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            val request = Request.Builder().url("$baseUrl/cam_signal").post(body.build()).build()
            client.newCall(request).execute().close()
        }
    }

    /**
     * Here execute sits outside runCatching, so a network error throws to the caller. Only a
     * decode failure becomes a message, with the status code passed to L.t for the {0}
     * placeholder; for example, a 429 page gives a text containing 429.
     */
    suspend fun vote(stationId: Int): VoteResponse = withContext(Dispatchers.IO) {
        // Alleen `stream_id` in de POST-body.
        val body = FormBody.Builder().add("stream_id", stationId.toString()).build()
        val request = Request.Builder().url("$baseUrl/rate_stream").post(body).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            runCatching { json.decodeFromString<VoteResponse>(raw.orEmpty()) }.getOrElse {
                VoteResponse(false, message = L.t("Stemmen is niet gelukt (HTTP {0}).", response.code))
            }
        }
    }

    /**
     * Meldt dat er naar station [stationId] wordt geluisterd. Fouten worden stil genegeerd,
     * zodat een mislukte hit het afspelen niet hindert.
     */
    suspend fun registerListen(stationId: Int) {
        withContext(Dispatchers.IO) {
            runCatching {
                // The station id goes in both the query string and the form body. The reply is
                // closed unread.
                val body = FormBody.Builder().add("id", stationId.toString()).build()
                val req = Request.Builder().url("$baseUrl/listen_hit?id=$stationId").post(body).build()
                client.newCall(req).execute().close()
            }
        }
    }

    /** Zet een relatief pad ("_flags/nl.png") om naar een absolute URL onder [baseUrl]; leeg of null geeft null. */
    fun absolute(url: String?): String? {
        if (url.isNullOrBlank()) return null
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return if (url.startsWith("/")) "$baseUrl$url" else "$baseUrl/$url"
    }
}
