package nl.evsator.app.alerts

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import kotlinx.coroutines.sync.Mutex
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import nl.evsator.app.push.Push
import java.util.concurrent.TimeUnit

/**
 * "Nieuwe verzoekjes"-melding: zodra op een station waar je manager/DJ/streamer van bent
 * een níéuw verzoekje binnenkomt, een melding. De laatste top-id per station onthouden en
 * bij de volgende check alles dáárboven melden.
 *
 * Periodieke WorkManager-taak (~15 min, internet vereist), alleen ingepland als de
 * meldingen aan staan.
 */
object RequestAlerts {
    private const val WORK = "request-check"
    const val CHANNEL = "requests"
    private val lock = Mutex()

    // Intent-extra's om na een tap direct door te klikken naar de Verzoekjes-sheet van dát station.
    const val EXTRA_OPEN_REQUESTS = "open_requests"
    const val EXTRA_OPEN_REQUESTS_NAME = "open_requests_name"

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences("request_alerts", Context.MODE_PRIVATE)

    fun enabled(c: Context) = prefs(c).getBoolean("on", true)  // standaard aan

    /** Legt een verzoekje-id vast als gezien, alleen als het hoger is dan de vorige top. */
    fun markSeen(c: Context, sid: Int, id: Long) {
        val p = prefs(c)
        // Only raises the top, so ids at or below it are never alerted again by check.
        if (p.getLong("last_$sid", -1L) < id) {
            p.edit().putLong("last_$sid", id).apply()
        }
    }

    fun setEnabled(c: Context, on: Boolean) {
        prefs(c).edit().putBoolean("on", on).apply()
        schedule(c)
        Push.sync(c)
    }

    fun ensureChannel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL, L.t("Nieuwe verzoekjes"), NotificationManager.IMPORTANCE_HIGH,
                ).apply { description = L.t("Melding als er een nieuw verzoekje binnenkomt voor jouw station") }
            )
        }
    }

    fun schedule(c: Context) {
        val wm = WorkManager.getInstance(c)
        if (!enabled(c)) { wm.cancelUniqueWork(WORK); return }
        val req = PeriodicWorkRequestBuilder<RequestWorker>(15, TimeUnit.MINUTES)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .build()
        // KEEP: een eenmaal geplande taak blijft staan.
        wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
    }

    /**
     * Eén controle-ronde: alle stations verzamelen waar je owner/manager/DJ/streamer bent,
     * voor elk de nieuwste open verzoekjes (status=new) ophalen en alleen de níéuwe melden.
     */
    suspend fun check(context: Context) {
        // Eén controle tegelijk (race op de "laatst-gemelde top-id"): wachten tot een lopende klaar is.
        lock.lock()
        try {
        val appCtx = context.applicationContext
        // Checked again under the lock, since an already queued run may start after alerts are
        // switched off.
        if (!enabled(appCtx)) return
        val api = StreamTopApi.get(appCtx)

        // 1. Stations vinden waar je rechten op hebt: owner-platform óf als DJ/streamer.
        //    Stations met verzoekjes uit slaan we over.
        val stations = LinkedHashMap<Int, String>()
        runCatching { api.owner() }.getOrNull()
            ?.takeIf { it.ok }
            ?.streams
            ?.forEach { if (it.requestsMode != "off") stations[it.id] = it.name }
        // A station in both lists keeps its first position but takes the name from this call.
        runCatching { api.djStreams() }.getOrNull()
            ?.takeIf { it.ok }
            ?.streams
            ?.forEach { if (it.requestsMode != "off") stations[it.id] = it.name }
        if (stations.isEmpty()) return            // niets te doen

        val prefs = prefs(appCtx)
        for ((sid, sname) in stations) {
            // A failed or not-ok fetch skips the station and leaves its top untouched, so its new
            // requests show up next round.
            val res = runCatching { api.requests(sid, "new") }.getOrNull()
            if (res == null || !res.ok) continue
            val reqs = res.requests
            val maxId = reqs.maxOfOrNull { it.id } ?: 0L   // nieuwste open (ongeacht of we 'm melden)
            val key = "last_$sid"
            val last = prefs.getLong(key, -1L)
            // -1 means this station was never checked. Storing the current top avoids one alert
            // for its whole list. With no open requests 0 is stored, so any later id counts as
            // new.
            if (last < 0L) {
                // Eerste keer voor dit station: alleen de huidige top vastleggen, geen losse
                // meldingen voor een hele bestaande lijst tegelijk.
                prefs.edit().putLong(key, maxId).apply()
            } else {
                val fresh = reqs.filter { it.id > last }.sortedBy { it.id }   // oud → nieuw
                if (fresh.isNotEmpty()) {
                    // Eerst onthouden, dan pas melden.
                    prefs.edit().putLong(key, maxId).apply()
                    notify(appCtx, sid, sname, fresh.map { Triple(it.id, it.song, it.name) }, reqs.size)
                }
            }
        }
        } finally {
            lock.unlock()
        }
    }

    /** Eén notificatie per station (niet per verzoekje): "🎵 x nieuwe verzoekjes · <station>". */
    private fun notify(c: Context, sid: Int, station: String, fresh: List<Triple<Long, String, String>>, total: Int) {
        // Without this permission on API 33+ nothing is posted, yet check has already advanced
        // this station's stored top.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return   // runtime-toestemming essentieel (API 33+)
        ensureChannel(c)

        // Tik → app openen op precies dit station met de Verzoekjes-sheet al geopend.
        // requestCode uit een eigen reeks (30000+sid), ook gebruikt als notificatie-ID.
        val reqCode = 30000 + sid
        val open = Intent(c, MainActivity::class.java)
            .putExtra(EXTRA_OPEN_REQUESTS, sid)
            .putExtra(EXTRA_OPEN_REQUESTS_NAME, station)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val pi = PendingIntent.getActivity(
            c, reqCode, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // check only calls this with a non-empty list, so last() cannot throw.
        val newest = fresh.last()   // nieuwste van dit station
        val title = if (fresh.size == 1)
            L.t("🎵 Nieuw verzoekje · {0}", station)
        else
            L.t("🎵 {0} nieuwe verzoekjes · {1}", fresh.size, station)
        // Laatste 6 regels (oud → nieuw) in een inbox; altijd de nieuwste prominent in de body.
        val inbox = NotificationCompat.InboxStyle()
        // fresh is sorted oldest first, so this keeps the six newest. With 9 fresh, these are the
        // 4th to the 9th.
        fresh.takeLast(6).forEach { (_, song, name) -> inbox.addLine("$song — $name") }
        // total counts all open requests of the station, not just the fresh ones.
        inbox.setSummaryText(L.t("{0} op de lijst", total))
        val n = NotificationCompat.Builder(c, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(L.t("{0} — van {1}", newest.second, newest.third))
            .setStyle(inbox)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        runCatching {
            NotificationManagerCompat.from(c).notify(reqCode, n)
        }
    }
}
