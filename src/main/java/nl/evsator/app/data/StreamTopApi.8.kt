package nl.evsator.app.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import nl.evsator.app.i18n.L
import okhttp3.FormBody
import okhttp3.Request

class StreamTopApi private constructor(context: Context) {

    private val json: Json

    companion object {
        /**
         * Makes a write from one thread visible to the unlocked read in get() on other threads.
         */
        @Volatile
        private var instance: StreamTopApi? = null

        /** Eén gedeelde instantie, gebouwd op de application context. */
        fun get(context: Context): StreamTopApi =
            instance ?: synchronized(this) {
                // Check again inside the lock so two threads racing past the first null check
                // build only one instance; the application context keeps a short-lived caller from
                // being held for the app's lifetime.
                instance ?: StreamTopApi(context.applicationContext).also { instance = it }
            }
    }

    // --- Camera / uitzenden (gekoppeld aan de account) -----------------------------------------

    /** Camera-instellingen; `asDj` vraagt ze op als dj in plaats van als eigenaar. */
    suspend fun camCfg(asDj: Boolean = false): CamCfg =
        decodeOr(CamCfg.serializer(), authGet("a=cam_cfg&as=${if (asDj) "dj" else "owner"}"),
            CamCfg(false, L.t("Kan de camera-instellingen niet laden.")))

    /** De publieke chat van een live stream (GET gate, op id). */
    suspend fun camChat(streamId: Int, after: Long): JsonObject = withContext(Dispatchers.IO) {
        // Network errors, unparsable bodies and non-object JSON all come back as an empty object,
        // never as an exception.
        runCatching {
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
            val b = Request.Builder().url("$baseUrl/admin_app?a=$action").appHeaders()
            // Only a non-null map switches to POST; an empty map still sends a POST with an empty
            // form body.
            fields?.let { m -> b.post(FormBody.Builder().apply { m.forEach { (k, v) -> add(k, v) } }.build()) }
            // A missing body becomes "", which fails to parse and so ends in the ok=false
            // fallback, as does any body that is not a JSON object.
            client.newCall(b.build()).execute().use { r -> json.parseToJsonElement(r.body?.string().orEmpty()) as JsonObject }
        }.getOrElse { JsonObject(mapOf("ok" to JsonPrimitive(false), "error" to JsonPrimitive(L.t("Geen verbinding.")))) }
    }

    // --- Camera aan/uit -------------------------------------------------------------------------

    suspend fun appStats(): JsonObject = runCatching {
        // A non-object response throws on the cast and is reported as ok=false.
        json.parseToJsonElement(authGet("a=app_stats")) as JsonObject
    }.getOrElse { JsonObject(mapOf("ok" to JsonPrimitive(false))) }

    /** Schakel de camera voor deze zender in. */
    suspend fun camEnable(streamId: Int): SimpleResponse =
        decodeOr(SimpleResponse.serializer(),
            authPost("a=cam_enable", mapOf("stream_id" to "$streamId")), SimpleResponse(false, L.t("Niet gelukt.")))
}
