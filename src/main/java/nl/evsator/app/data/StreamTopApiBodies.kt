package nl.evsator.app.data

import nl.evsator.app.i18n.L
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Request bodies for StreamTopApi.bgUpload, logoUpload and stationChatPost. They block, so the
// callers run them on the IO dispatcher.

/** POST /app_auth?a=bg_upload&id= with the JPEG as raw body; the reply is the new ManageData. */
fun bgUploadBody(streamId: Int, jpeg: ByteArray, api: StreamTopApi): ManageData =
    imageUpload("bg_upload", streamId, jpeg, api)

/** POST /app_auth?a=logo_upload&id= with the image as raw body; the reply is the new ManageData. */
fun logoUploadBody(streamId: Int, img: ByteArray, api: StreamTopApi): ManageData =
    imageUpload("logo_upload", streamId, img, api)

private fun imageUpload(action: String, streamId: Int, bytes: ByteArray, api: StreamTopApi): ManageData = with(api) {
    val req = Request.Builder()
        .url("$baseUrl/app_auth?a=$action&id=$streamId")
        .appHeaders()
        .post(bytes.toRequestBody("image/jpeg".toMediaType()))
        .header("Content-Disposition", "attachment; filename=\"upload.jpg\"")
        .build()
    val body = client.newCall(req).execute().use { it.body?.string() ?: "" }
    decodeOr(ManageData.serializer(), body, ManageData(false, L.t("Uploaden mislukt. Probeer het nog eens.")))
}

/** POST /station_chat?sid= with the fields as a form (send: name, text, badge; moderate: hide, block). */
fun stationChatPostBody(sid: Int, api: StreamTopApi, fields: Map<String, String>): StationChatResponse = with(api) {
    val form = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
    val req = Request.Builder().url("$baseUrl/station_chat?sid=$sid").appHeaders().post(form).build()
    val body = client.newCall(req).execute().use { it.body?.string() ?: "" }
    decodeOr(StationChatResponse.serializer(), body, StationChatResponse(error = L.t("Versturen lukte niet.")))
}
