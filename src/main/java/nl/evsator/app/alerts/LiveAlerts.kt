/*
 * Keeps a periodic background check for favourite stations in step with the user's live-alerts
 * setting, and posts the notification when a station is live with a camera. sync reads the setting
 * and either enqueues or cancels one unique periodic work item that runs FavoriteLiveWorker.
 * notifyCam makes sure the channel exists, then builds a notification whose tap reopens
 * MainActivity with the station id as an extra.
 */
package nl.evsator.app.alerts

import android.Manifest
import android.app.Notification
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
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

/** Beheert de meldingen wanneer een favoriet station live gaat. */
object LiveAlerts {
    const val CHANNEL = "live"
    private const val WORK = "favorite-live-check"
    const val EXTRA_OPEN_STATION = "open_station"

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when absent, so this can run before every notification
        // without replacing it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, L.t("Favoriet is live"),
                    NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = L.t("Melding als een van je favoriete stations live gaat")
                })
        }
    }

    /** Plan de achtergrondcheck in of haal 'm weg, gebaseerd op instelling. */
    fun sync(context: Context) {
        val app = context.applicationContext
        // Reading the setting suspends, so it runs on a new IO scope, and sync returns before the
        // work is enqueued or cancelled.
        CoroutineScope(Dispatchers.IO).launch {
            val on = LocalStore(app).settings.first().liveAlerts
            val wm = WorkManager.getInstance(app)
            if (on) {
                // Fifteen minutes is WorkManager's minimum periodic interval.
                val req = PeriodicWorkRequest.Builder(FavoriteLiveWorker::class.java, 15, TimeUnit.MINUTES)
                    .setConstraints(Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build())
                    .build()
                // KEEP leaves an already scheduled check untouched, so repeated sync calls don't
                // restart its timer.
                wm.enqueueUniquePeriodicWork(WORK, ExistingPeriodicWorkPolicy.KEEP, req)
            } else {
                wm.cancelUniqueWork(WORK)
            }
        }
    }

    fun notifyCam(context: Context, s: Station) {
        // On API 33 and later, nothing is posted without the POST_NOTIFICATIONS permission.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) return
        ensureChannel(context)
        val open = Intent(context, MainActivity::class.java)
            .putExtra(EXTRA_OPEN_STATION, s.id)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // The request code and notification id are both s.id + 20000 (station 7 gives 20007), so
        // each station gets its own PendingIntent, and a repeat for the same station replaces its
        // earlier notification.
        val pi = PendingIntent.getActivity(context, s.id + 20000, open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        // The text uses a non-blank caption first, then the camera host, then a generic line.
        val cam = s.camHost?.takeIf { it.isNotBlank() }
        val notif: Notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(L.t("📹 {0} is live met camera", s.name))
            .setContentText(s.camCaption?.takeIf { it.isNotBlank() }
                ?: if (cam != null) L.t("{0} staat voor de camera — kijk mee!", cam) else L.t("Kijk mee!"))
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        // Any exception thrown by notify is discarded.
        runCatching { NotificationManagerCompat.from(context).notify(s.id + 20000, notif) }
    }
}
