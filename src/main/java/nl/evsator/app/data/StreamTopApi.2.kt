package nl.evsator.app.data

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import nl.evsator.app.i18n.L
import nl.evsator.app.i18n.LanguageManager
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Thin client for the EvsaTor web API:
 *  - /app_api      (JSON)  — stations, categories, chart, contest, schedule
 */
class StreamTopApi private constructor(context: Context) {

    companion object {
        @Volatile private var INSTANCE: StreamTopApi? = null
        fun get(context: Context): StreamTopApi =
            INSTANCE ?: synchronized(this) {
                // Checked again inside the lock so two threads racing past the first null check
                // still build one instance. The application context is kept so the singleton never
                // holds an Activity.
                INSTANCE ?: StreamTopApi(context.applicationContext).also { INSTANCE = it }
            }
    }

    val baseUrl = "https://app-server.example"
    private val authPrefs = context.applicationContext.getSharedPreferences("auth", Context.MODE_PRIVATE)

    // DJ login token, kept locally and sent as X-DJ-Token by appHeaders().
    private var djToken: String?
        get() = authPrefs.getString("dj_token", null)
        set(v) = authPrefs.edit().apply { if (v == null) remove("dj_token") else putString("dj_token", v) }.apply()

    private val json = Json {
        ignoreUnknownKeys = true
        // With coerceInputValues, a JSON null for a non-nullable field with a default, or an
        // unknown enum value, takes the Kotlin default instead of failing.
        coerceInputValues = true
        explicitNulls = false
    }

    val client: OkHttpClient = OkHttpClient.Builder()
        .cookieJar(PersistentCookieJar(context.applicationContext))
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                // Runs for every call on this client. header() replaces any accept-language
                // already set, so the current LanguageManager value always wins.
                val req = chain.request().newBuilder()
                    .header("accept-language", LanguageManager.acceptLanguage)
                    .build()
                return chain.proceed(req)
            }
        })
        .build()

    /** Adds the app's identifying headers and, when logged in as DJ, the DJ token. */
    internal fun Request.Builder.appHeaders(): Request.Builder {
        header("X-EvsaTor-App", "1")
        // The token is read from preferences on each build, so a login or logout applies to the
        // next request.
        djToken?.let { header("X-DJ-Token", it) }
        return this
    }

    private suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        // appHeaders() is not applied here, so these GETs carry neither X-EvsaTor-App nor
        // X-DJ-Token. Cookies from the jar are still sent.
        val req = Request.Builder().url("$baseUrl$path").get().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            // Only an unsuccessful response with a blank body throws. A non-2xx response that has
            // a body is returned as-is and reaches the JSON decoder.
            if (!resp.isSuccessful && body.isBlank()) throw IOException("HTTP ${resp.code}")
            body
        }
    }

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
        runCatching {
            val req = Request.Builder().url("$baseUrl/cam_chat?id=$stationId&after=$after").get().build()
            client.newCall(req).execute().use { resp ->
                decodeOr(CamChatResponse.serializer(), resp.body?.string().orEmpty(), CamChatResponse())
            }
        }.getOrDefault(CamChatResponse())
    }

    suspend fun camChatSend(stationId: Int, name: String?, text: String): CamChatResponse =
        withContext(Dispatchers.IO) {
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
     * Malformed or mismatched JSON gives null rather than an exception.
     */
    fun parseAppConfig(body: String): AppConfig? =
        runCatching { json.decodeFromString(AppConfig.serializer(), body) }.getOrNull()

    // ---- App configuration ---------------------------------------------------------

    suspend fun appConfigSet(fields: Map<String, String>): AppConfig =
        decodeOr(AppConfig.serializer(), authPost("a=app_config_set", fields), AppConfig(false, L.t("Niet gelukt.")))

}
