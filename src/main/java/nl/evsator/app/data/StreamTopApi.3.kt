package nl.evsator.app.data

import android.content.Context
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import nl.evsator.app.i18n.L
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class StreamTopApi private constructor(context: Context) {

    /**
     * Unknown server fields are ignored instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; explicitNulls = false }

    suspend fun appConfigRemove(kind: String): AppConfig {
        val body = authPost("a=app_config_remove", mapOf("kind" to kind))
        return decodeOr(AppConfig.serializer(), body, AppConfig(error = L.t("Niet gelukt.")))
    }

    suspend fun appConfigUpload(kind: String, bytes: ByteArray, mime: String): AppConfig = withContext(Dispatchers.IO) {
        // Chosen by substring, with png checked first. Any other type, including jpeg, gets
        // ".jpg".
        val ext = when {
            mime.contains("png") -> ".png"; mime.contains("gif") -> ".gif"
            mime.contains("webp") -> ".webp"; else -> ".jpg"
        }
        val req = Request.Builder()
            .url("$baseUrl/app_auth?a=app_config_upload&kind=" + URLEncoder.encode(kind, "UTF-8"))
            .appHeaders()
            .post(bytes.toRequestBody(mime.toMediaType()))
            .header("Content-Disposition", "attachment; filename=\"upload$ext\"")
            .build()
        val body = client.newCall(req).execute().use { it.body?.string() ?: "" }
        decodeOr(AppConfig.serializer(), body, AppConfig(error = L.t("Niet gelukt.")))
    }

    /**
     * These GET decoders throw on a malformed response. Unlike the app_config calls, they have no
     * fallback.
     */
    suspend fun songSearch(q: String): SongSearchResponse =
        json.decodeFromString(SongSearchResponse.serializer(), get("/app_api?a=song_search&q=" + URLEncoder.encode(q, "UTF-8")))

    suspend fun guide(): ScheduleResponse =
        json.decodeFromString(ScheduleResponse.serializer(), get("/app_api?a=guide"))

    suspend fun nowPlaying(stationId: Int, count: Int = 10): NowPlaying =
        json.decodeFromString(NowPlaying.serializer(), get("/stream_nowplaying?id=$stationId&count=$count&src=app"))

    suspend fun listenerHistory(stationId: Int, hours: Int = 24): ListenerHistory =
        json.decodeFromString(ListenerHistory.serializer(), get("/public_stream_data?id=$stationId&hours=$hours"))

    // GET naar /app_auth; een lege body wordt "".
    private suspend fun authGet(query: String): String = withContext(Dispatchers.IO) {
        val req = Request.Builder().url("$baseUrl/app_auth?$query").appHeaders().get().build()
        client.newCall(req).execute().use { it.body?.string() ?: "" }
    }

    // POST naar /app_auth met de velden als formulier; een lege body wordt "".
    private suspend fun authPost(query: String, fields: Map<String, String>): String = withContext(Dispatchers.IO) {
        val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        val req = Request.Builder().url("$baseUrl/app_auth?$query").appHeaders().post(form).build()
        client.newCall(req).execute().use { it.body?.string() ?: "" }
    }

    // (ok, fout) — verwijdert één cam-chatbericht.
    suspend fun camChatDelete(stationId: Int, msgId: Long, block: Boolean): Pair<Boolean, String?> = runCatching {
        val body = authPost("a=cam_chat_del", mapOf(
            "stream_id" to stationId.toString(),
            "id" to msgId.toString(),
            "block" to (if (block) "1" else ""),
        ))
        // A body that is not a JSON object throws here. runCatching turns that, or any network
        // failure, into (false, "Niet gelukt.").
        val o = json.parseToJsonElement(body) as JsonObject
        ((o["ok"] as? JsonPrimitive)?.content == "true") to ((o["error"] as? JsonPrimitive)?.content)
    }.getOrDefault(false to L.t("Niet gelukt."))

    companion object {
        @Volatile private var instance: StreamTopApi? = null
        // Double-checked locking with the @Volatile field, so only one instance is built. The
        // application context is kept so no Activity stays referenced.
        fun get(context: Context): StreamTopApi = instance ?: synchronized(this) {
            instance ?: StreamTopApi(context.applicationContext).also { instance = it }
        }
    }
}
