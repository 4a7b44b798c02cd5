package nl.evsator.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import nl.evsator.app.BuildConfig
import nl.evsator.app.i18n.L
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class StreamTopApi private constructor(context: Context) {
    val baseUrl: String = BuildConfig.API_BASE
    /**
     * Extra server fields are ignored. Absent nullable fields decode as null.
     */
    private val json = Json { ignoreUnknownKeys = true; explicitNulls = false }
    val client: OkHttpClient = OkHttpClient.Builder().build()

    /** Post de velden als formulier naar `/cam_signal`. Bij een netwerk- of parsefout komt
     *  `{"ok":false,"net":true}` terug. */
    suspend fun camPost(fields: Map<String, String>): JsonObject = withContext(Dispatchers.IO) {
        val body = FormBody.Builder()
        fields.forEach { (k, v) -> body.add(k, v) }
        val request = Request.Builder().url("$baseUrl/cam_signal").post(body.build()).build()
        // The `as JsonObject` cast throws on a JSON array or primitive body. That exception, an
        // empty body and network errors all end in the `net` fallback below.
        runCatching { client.newCall(request).execute().use { json.parseToJsonElement(it.body?.string().orEmpty()) as JsonObject } }
            .getOrElse { JsonObject(mapOf("ok" to JsonPrimitive(false), "net" to JsonPrimitive(true))) }
    }

    /** Pollt reacties na [after] op `/cam_react`; bij een fout komt een leeg object terug. */
    suspend fun camReact(streamId: Int, after: Long): JsonObject = withContext(Dispatchers.IO) {
        // Callers get an empty object on any failure, so missing keys must mean no data.
        runCatching {
            client.newCall(Request.Builder().url("$baseUrl/cam_react?id=$streamId&after=$after&counts=1").build())
                .execute().use { json.parseToJsonElement(it.body?.string().orEmpty()) as JsonObject }
        }.getOrElse { JsonObject(emptyMap()) }
    }

    /**
     * Post de velden samen met de `snap`-JPEG als multipart naar `/cam_signal`. Het antwoord
     * wordt genegeerd; alleen een fout bij het versturen geeft een mislukt [Result].
     */
    suspend fun camSnap(fields: Map<String, String>, jpeg: ByteArray): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            fields.forEach { (k, v) -> body.addFormDataPart(k, v) }
            body.addFormDataPart("snap", "snap.jpg", jpeg.toRequestBody("image/jpeg".toMediaType()))
            val request = Request.Builder().url("$baseUrl/cam_signal").post(body.build()).build()
            // The response is closed unread, so HTTP error statuses still count as success. Only
            // exceptions fail the `Result`.
            client.newCall(request).execute().close()
        }
    }

    suspend fun vote(stationId: Int): VoteResponse = withContext(Dispatchers.IO) {
        // Alleen `stream_id` in de POST-body.
        val body = FormBody.Builder().add("stream_id", stationId.toString()).build()
        val request = Request.Builder().url("$baseUrl/rate_stream").post(body).build()
        client.newCall(request).execute().use { response ->
            val raw = response.body?.string()
            // Any body that does not decode, whatever the status, becomes a failure carrying the
            // HTTP code. Exceptions from `execute()` are not caught here and reach the caller.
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
        // For example, "_flags/nl.png" and "/_flags/nl.png" both become "$baseUrl/_flags/nl.png".
        return if (url.startsWith("/")) "$baseUrl$url" else "$baseUrl/$url"
    }

    companion object {
        @Volatile private var instance: StreamTopApi? = null
        fun get(context: Context): StreamTopApi =
            instance ?: synchronized(this) {
                // The second null check inside the lock makes racing callers share one instance.
                // Only the application context is passed on.
                instance ?: StreamTopApi(context.applicationContext).also { instance = it }
            }
    }
}
