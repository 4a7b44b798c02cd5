package nl.evsator.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import nl.evsator.app.i18n.L
import okhttp3.FormBody
import okhttp3.Request

class StreamTopApi private constructor(context: Context) {

    companion object {
        @Volatile private var instance: StreamTopApi? = null
        fun get(context: Context): StreamTopApi =
            instance ?: synchronized(this) {
                // The second check under the lock stops two threads that both saw null from
                // building two instances; only the application context is passed in, so no
                // Activity is held.
                instance ?: StreamTopApi(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Unknown keys are skipped and absent fields take their defaults, so extra or missing server
     * fields don't fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false; isLenient = true }

    /** Calls the listener endpoint; returns an empty string on failure. */
    suspend fun listenerCall(action: String, fields: Map<String, String>?, token: String?): String =
        runCatching {
            // execute() blocks, so the call runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                val req = Request.Builder()
                    .url("$baseUrl/listener?a=$action").appHeaders()
                    .apply { if (token != null) header("X-Listener-Token", token) }
                // A null map sends a GET; any non-null map, even an empty one, sends a form POST.
                val request = if (fields == null) req.get().build()
                else {
                    val form = FormBody.Builder()
                    fields.forEach { (k, v) -> form.add(k, v) }
                    req.post(form.build()).build()
                }
                // use closes the response; a missing body reads as "".
                client.newCall(request).execute().use { it.body?.string().orEmpty() }
            }
        }.getOrElse { "" }

    // --- Loved songs ----------------
    suspend fun lovedSongs(days: Int, stationId: Int = 0): LovedResponse =
        runCatching {
            // A stationId of zero or below leaves out the sid parameter.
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
                val v = if (version != null) "&v=$version" else ""
                val request = Request.Builder()
                    .url("$baseUrl/song_thumb?sid=$stationId$v").appHeaders()
                    .get().build()
                client.newCall(request).execute().use {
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

    suspend fun me(): MeResponse =
        decodeOr(MeResponse.serializer(), authGet("a=me"), MeResponse())

    /**
     * decodeOr only guards decoding; the outer runCatching also turns a failure thrown by authGet
     * into the empty response.
     */
    suspend fun regCategories(): RegCategoriesResponse =
        runCatching { decodeOr(RegCategoriesResponse.serializer(), authGet("a=reg_categories"), RegCategoriesResponse()) }
            .getOrDefault(RegCategoriesResponse())

    /**
     * Both an undecodable body and a failed request yield the same not-registered result with the
     * translated retry message.
     */
    suspend fun register(fields: Map<String, String>): RegisterResponse =
        runCatching {
            decodeOr(
                RegisterResponse.serializer(),
                authPost("a=register", fields),
                RegisterResponse(false, L.t("Aanmelden lukt nu niet. Controleer je verbinding en probeer het opnieuw."))
            )
        }.getOrDefault(RegisterResponse(false, L.t("Aanmelden lukt nu niet. Controleer je verbinding en probeer het opnieuw.")))

}
