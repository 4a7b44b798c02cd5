package nl.evsator.app.data

import android.content.Context
import java.net.URLEncoder
import kotlinx.serialization.json.Json
import nl.evsator.app.i18n.L

class StreamTopApi private constructor(context: Context) {

    private val json: Json

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees the instance another thread wrote.
         */
        @Volatile private var instance: StreamTopApi? = null

        fun get(context: Context): StreamTopApi =
            instance ?: synchronized(this) {
                // Checked again under the lock so two threads can't build two instances; the
                // application context is kept so the singleton never holds on to an Activity.
                instance ?: StreamTopApi(context.applicationContext).also { instance = it }
            }
    }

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
            // A null id sends clear=1 in its place, so one call either deletes a single request or
            // clears them all, never both.
            if (id != null) put("id", id.toString()) else put("clear", "1")
        }), SimpleResponse(error = L.t("Niet gelukt.")))

    /** Status van een verzoekje zetten. */
    suspend fun setRequestStatus(streamId: Int, id: Long, status: String): SimpleResponse =
        decodeOr(SimpleResponse.serializer(), authPost("a=request_set", mapOf(
            "stream_id" to streamId.toString(), "id" to id.toString(), "status" to status)),
            SimpleResponse(error = L.t("Niet gelukt.")))

    /** URL voor een pagina; null bij fout. */
    suspend fun handoff(path: String): String? = runCatching {
        // The path is URL-encoded so that any & or = inside it stays part of the p value instead
        // of starting new query parameters.
        val body = authGet("a=handoff&p=${URLEncoder.encode(path, "UTF-8")}")
        // A reply with ok false gives null just like a network or parse failure, so callers cannot
        // tell the two apart.
        json.decodeFromString(HandoffResponse.serializer(), body).takeIf { it.ok }?.url
    }.getOrNull()

    /** Het verzoekformulier. */
    suspend fun requestForm(stationId: Int): RequestForm =
        decodeOr(RequestForm.serializer(), authGet("a=request_form&id=$stationId"),
            RequestForm(error = L.t("Kan het formulier niet laden.")))

    /** Een verzoekje versturen; push_token is de push-token van dit apparaat. */
    suspend fun sendSongRequest(stationId: Int, song: String, name: String,
                                message: String, token: String): SimpleResponse =
        decodeOr(SimpleResponse.serializer(), authPost("a=song_request&id=$stationId", mapOf(
            "song" to song, "name" to name, "message" to message, "t" to token,
            "website" to "",   // altijd leeg verstuurd
            "push_token" to Extras.pushToken.orEmpty())),
            SimpleResponse(error = L.t("Versturen is niet gelukt.")))
}
