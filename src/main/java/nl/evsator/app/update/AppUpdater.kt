/*
 * Fetches a version JSON from the app's API, turns it into an Info and drives one shared Phase
 * flow from Idle through Available, Downloading, Ready or Failed. check and fetch decide whether
 * to offer an update. later snoozes a non-mandatory offer by storing its code and time in the
 * "updates" prefs. download streams the APK into the cache and hands it to install, which opens
 * either the system installer or the unknown-sources settings. later and download act only on the
 * current phase, so an Available (or Failed) phase must be set first.
 */
package nl.evsator.app.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import okhttp3.Request
import java.io.File

/** Eigen updateflow (StreamTop).
 *  version.json → vergelijk met de eigen versie → optioneel downloaden
 *  (met voortgang) → installeren via het systeem-installscherm. */
object AppUpdater {

    /**
     * mandatory is derived from the server's min_code, and code is compared against 42 in check.
     */
    data class Info(val code: Int, val name: String, val notes: String,
                    val url: String, val mandatory: Boolean)

    /**
     * Exactly one Phase is current at a time; every Phase except Idle carries the Info it is
     * about, so later, download and dismissReady can read it back.
     */
    sealed interface Phase {
        data object Idle : Phase
        data class Available(val info: Info) : Phase
        data class Downloading(val info: Info, val progress: Float) : Phase
        data class Ready(val info: Info, val file: File) : Phase
        data class Failed(val info: Info, val message: String) : Phase
    }

    /**
     * Written only inside this object; the UI observes it through the read-only phase.
     */
    private val _phase = MutableStateFlow<Phase>(Phase.Idle)
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("updates", Context.MODE_PRIVATE)

    /** Controleert op een nieuwe versie. Na "later" wordt dezelfde versie 20 uur niet opnieuw gemeld.
     *  [manual] = handmatige controle: negeer het 20u-anker. */
    suspend fun check(context: Context, manual: Boolean = false): Info? {
        val app = context.applicationContext
        val info = fetch(app) ?: return null
        // Alleen versies nieuwer dan deze build.
        if (info.code <= 42) return null

        val p = prefs(app)
        // A missing "later_code" reads as 0, so nothing counts as snoozed until later has run. For
        // example, snoozed at 10:00: a check at 05:00 the next day is 19 h later and stays silent,
        // while a check at 07:00 is 21 h later and shows it.
        val sameVersion = p.getInt("later_code", 0) == info.code
        val withinCooldown = System.currentTimeMillis() - p.getLong("later_at", 0) < 20 * 3_600_000L
        // Toon alleen als handmatig, verplicht, nooit uitgesteld, of cooldown verstreken.
        val allow = manual || info.mandatory || !(sameVersion && withinCooldown)
        // An automatic check only replaces Idle or Failed, so a running download or a Ready APK is
        // not reset; a manual check replaces any phase. The Info is returned even when no phase is
        // set.
        if (allow && (_phase.value is Phase.Idle || _phase.value is Phase.Failed || manual)) {
            _phase.value = Phase.Available(info); return info
        }
        return info
    }

    /**
     * Runs on the IO dispatcher; any exception, a failed HTTP status or a missing or non-numeric
     * "code" yields null.
     */
    private suspend fun fetch(c: Context): Info? = withContext(Dispatchers.IO) {
        runCatching {
            val api = StreamTopApi.get(c)
            // The timestamp parameter gives each request a distinct URL, so no cached copy of
            // version.json is reused.
            val req = Request.Builder().url("${api.baseUrl}/apk/version.json?t=${System.currentTimeMillis()}").build()
            api.client.newCall(req).execute().use { r ->
                if (!r.isSuccessful) return@withContext null
                val root = Json.parseToJsonElement(r.body?.string().orEmpty()).jsonObject
                val code = (root["code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: return@withContext null
                // notes may be a per-language object, tried as L.lang, then "en", then "nl"; a
                // plain string is used as is; anything else becomes empty.
                val notes = when (val n = root["notes"]) {
                    is JsonObject -> ((n[L.lang] ?: n["en"] ?: n["nl"]) as? JsonPrimitive)?.content
                    is JsonPrimitive -> n.content
                    else -> null
                }.orEmpty()
                // name falls back to the code as text and url to the app_download link. A missing
                // min_code reads as 0, which is not above 42, so the update is optional.
                Info(
                    code      = code,
                    name      = (root["name"] as? JsonPrimitive)?.content ?: code.toString(),
                    notes     = notes,
                    url       = (root["url"] as? JsonPrimitive)?.content
                                ?: "${api.baseUrl}/app_download?update=$code",
                    mandatory = 42 < ((root["min_code"] as? JsonPrimitive)?.content?.toIntOrNull() ?: 0)
                )
            }
        }.getOrNull()
    }

    /**
     * Works from Available or Failed; a mandatory update can't be snoozed and keeps its phase.
     */
    fun later(context: Context) {
        val info = (_phase.value as? Phase.Available)?.info ?: (_phase.value as? Phase.Failed)?.info ?: return
        if (info.mandatory) return
        prefs(context).edit().putInt("later_code", info.code).putLong("later_at", System.currentTimeMillis()).apply()
        _phase.value = Phase.Idle
    }

    /** Download + installeer. Installeert direct als de APK al gedownload is. */
    suspend fun download(context: Context) {
        val app = context.applicationContext
        // A Ready phase skips the download and goes straight to install with the existing file.
        val info = when (val p = _phase.value) {
            is Phase.Available -> p.info
            is Phase.Failed -> p.info
            is Phase.Ready -> return install(app, p.file)
            else -> return
        }
        _phase.value = Phase.Downloading(info, 0f)
        val result = withContext(Dispatchers.IO) {
            runCatching {
                val dir = File(app.cacheDir, "updates").apply { mkdirs() }
                // Emptying the folder first leaves at most one APK in the cache.
                dir.listFiles()?.forEach { it.delete() }              // oude versies opruimen
                val file = File(dir, "EvsaTor-${info.name}.apk")
                val api = StreamTopApi.get(app)
                api.client.newCall(Request.Builder().url(info.url).build()).execute().use { r ->
                    if (!r.isSuccessful) error("HTTP ${r.code}")
                    val body = r.body ?: error("leeg")
                    // When the size is unknown, total is -1 and no progress is emitted, so the
                    // phase stays at 0f until the end.
                    val total = body.contentLength().takeIf { it > 0 } ?: -1L
                    body.byteStream().use { input ->
                        file.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L; var lastPct = -1
                            while (true) {
                                val n = input.read(buf); if (n < 0) break
                                out.write(buf, 0, n); done += n
                                if (total > 0) {
                                    // Emitting only when the whole percentage changes limits
                                    // updates to at most 101. For example, a 50 MB file read in 64
                                    // KiB chunks takes about 800 reads.
                                    val pct = (done * 100 / total).toInt()
                                    if (pct != lastPct) {
                                        // update { } = atomair lezen+schrijven.
                                        _phase.update { Phase.Downloading(info, done.toFloat() / total) }
                                        lastPct = pct
                                    }
                                }
                            }
                        }
                    }
                }
                // A file under 1,000,000 bytes is treated as a broken download and fails the run.
                if (file.length() < 1_000_000L) error("onvolledig")
                // Alleen een APK van deze app zelf; de handtekening controleert het systeem bij het bijwerken.
                val archive = app.packageManager.getPackageArchiveInfo(file.path, 0)
                // A null archive info, for example from an unparsable file, also fails this check;
                // the rejected file is deleted.
                if (archive?.packageName != app.packageName) {
                    file.delete(); error("ongeldig pakket")
                }
                file
            }
        }
        // Any exception in the block ends up here as Failed, keeping the Info so download can
        // retry or later can snooze.
        result.onSuccess { file ->
            _phase.value = Phase.Ready(info, file)
            install(app, file)
        }.onFailure {
            _phase.value = Phase.Failed(info,
                L.t("Downloaden lukte niet. Controleer je internet en probeer het opnieuw."))
        }
    }

    /** Installeren kan geweigerd worden tot "installeren uit onbekende bron" is toegestaan
     *  voor deze app. In dat geval de toestemming regelen i.p.v. de installer te starten. */
    fun needsInstallPermission(context: Context): Boolean =
        !context.packageManager.canRequestPackageInstalls()

    /**
     * runCatching drops the error if no activity can handle the settings screen.
     */
    fun openInstallPermission(context: Context) {
        runCatching {
            context.startActivity(
                Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Roept het systeem-installscherm op via FileProvider (content://). */
    fun install(context: Context, file: File) {
        // Without the permission, only the settings screen opens; the phase stays Ready, so
        // calling download again retries the install.
        if (needsInstallPermission(context)) return openInstallPermission(context)
        // The authority must match a FileProvider declared under packageName + ".files" that
        // covers the cache "updates" folder.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        }
    }

    /** Sluit het gereed-scherm zonder te installeren (APK blijft in cache voor later). */
    fun dismissReady() {
        (_phase.value as? Phase.Ready)?.let { if (!it.info.mandatory) _phase.value = Phase.Idle }
    }
}
