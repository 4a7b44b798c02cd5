package nl.evsator.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.evsator.app.BuildConfig
import nl.evsator.app.i18n.L
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class StreamTopApi private constructor(context: Context) {
    val baseUrl = BuildConfig.BASE_URL.trimEnd('/')
    val client: OkHttpClient =
        UnsafeOkHttpClient.build(context.applicationContext, BuildConfig.SELF_SIGNED)

    companion object {
        @Volatile
        private var instance: StreamTopApi? = null

        fun get(context: Context): StreamTopApi =
            instance ?: synchronized(this) {
                instance ?: StreamTopApi(context.applicationContext).also { instance = it }
            }
    }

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
        if (res.ok) djToken = res.djToken
        return res
    }

    suspend fun logout(who: String): SimpleResponse {
        val res = decodeOr(
            SimpleResponse.serializer(),
            authPost("a=logout", mapOf("who" to who)),
            SimpleResponse(),
        )
        if (who != "user") djToken = null
        return res
    }

    // Cookies uit de cookie-jar van de client voor de basis-URL.
    fun cookiesForSite(): List<Cookie> =
        baseUrl.toHttpUrlOrNull()?.let { client.cookieJar.loadForRequest(it) } ?: emptyList()

    // "naam=waarde; naam2=waarde2" -> in de cookie-jar.
    fun importSiteCookies(cookieHeader: String?) {
        val url = baseUrl.toHttpUrlOrNull() ?: return
        if (cookieHeader.isNullOrBlank()) return
        val cookies = cookieHeader.split(';').mapNotNull { part ->
            val eq = part.indexOf('=')
            if (eq <= 0) null else
                Cookie.Builder().name(part.substring(0, eq).trim()).value(part.substring(eq + 1).trim())
                    .hostOnlyDomain(url.host).path("/").secure().httpOnly().build()
        }
        if (cookies.isNotEmpty()) client.cookieJar.saveFromResponse(url, cookies)
    }

    suspend fun owner(): OwnerResponse =
        decodeOr(OwnerResponse.serializer(), authGet("a=owner"), OwnerResponse(false, L.t("Kan je stations niet laden.")))

    suspend fun manageGet(streamId: Int): ManageData =
        decodeOr(ManageData.serializer(), authGet("a=manage_get&id=$streamId"), ManageData(false, L.t("Kan het beheer niet laden.")))

    suspend fun manageDo(action: String, streamId: Int, fields: Map<String, String>): ManageData =
        decodeOr(ManageData.serializer(), authPost("a=$action", fields + ("id" to streamId.toString())), ManageData(false, L.t("Niet gelukt.")))

    suspend fun bgUpload(streamId: Int, jpeg: ByteArray): ManageData =
        withContext(Dispatchers.IO) { bgUploadBody(streamId, jpeg, this@StreamTopApi) }

    suspend fun logoUpload(streamId: Int, img: ByteArray): ManageData =
        withContext(Dispatchers.IO) { logoUploadBody(streamId, img, this@StreamTopApi) }

    /** Stationschat lezen (berichten na `after`). */
    suspend fun stationChat(sid: Int, after: Long): StationChatResponse = withContext(Dispatchers.IO) {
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

}
