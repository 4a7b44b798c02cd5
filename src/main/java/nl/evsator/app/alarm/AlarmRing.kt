/*
 * Builds both alarm notifications on one channel, which each builder creates first if missing.
 * startForeground posts the ongoing notification under ID_STARTING, and cancelStarting removes it
 * by that id. failed posts a separate auto-cancelling alert under ID_FAILED, so the two never
 * replace each other. Both tap targets come from openApp.
 */
package nl.evsator.app.alarm

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat

import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.i18n.L

/**
 * Notifications for the alarm: the ongoing "starting…" foreground notification
 * of the playback service and the tappable alert when the radio fails to start.
 */
object AlarmRing {
    /**
     * Android keeps a channel's settings after creation, so the high importance set below takes
     * effect only the first time.
     */
    private const val CHANNEL = "alarm"
    private const val ID_STARTING = 4300
    private const val ID_FAILED = 4301

    /**
     * Returns without creating anything if no NotificationManager is available.
     */
    private fun ensureChannel(c: Context) {
        val nm = c.getSystemService(NotificationManager::class.java) ?: return
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, L.t("Radiowekker"), NotificationManager.IMPORTANCE_HIGH),
            )
        }
    }

    /**
     * The fixed request code 4310 with FLAG_UPDATE_CURRENT makes every call share one
     * PendingIntent whose extras the latest call replaces. For example, after failed(c, 7), the
     * starting notification's tap also carries play_station=7.
     */
    private fun openApp(c: Context, stationId: Int = 0): PendingIntent =
        PendingIntent.getActivity(
            c, 4310,
            Intent(c, MainActivity::class.java).apply {
                // A station id of zero or below adds no extra, so the app opens without a station.
                if (stationId > 0) putExtra("play_station", stationId)
                // NEW_TASK is required when starting from a non-activity context. CLEAR_TOP reuses
                // an existing MainActivity and drops the activities above it.
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                )
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /**
     * Show the "starting…" notification and promote the service to the
     * foreground, synchronously.
     */
    fun startForeground(service: Service, name: String?) {
        ensureChannel(service)
        // Ongoing, so the user cannot swipe it away while it backs the foreground service. A null
        // name falls back to generic text.
        val n =
            NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(L.t("⏰ Goedemorgen!"))
                .setContentText(if (name != null) L.t("{0} wordt gestart…", name) else L.t("De radio wordt gestart…"))
                .setContentIntent(openApp(service))
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setOngoing(true)
                .build()
        // Media-playback service type on API 29+, none below.
        ServiceCompat.startForeground(
            service, ID_STARTING, n,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK else 0,
        )
    }

    /** Remove the "starting…" notification. */
    fun cancelStarting(c: Context) {
        // Any failure while cancelling is ignored.
        runCatching { NotificationManagerCompat.from(c).cancel(ID_STARTING) }
    }

    /** Station failed to start → a tappable alert that reopens the app on that station. */
    fun failed(c: Context, stationId: Int) {
        ensureChannel(c)
        val n =
            NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(L.t("⏰ Wekker: radio kon niet starten"))
                .setContentText(L.t("Geen verbinding. Tik om het opnieuw te proberen."))
                .setContentIntent(openApp(c, stationId))
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .build()
        // Exceptions from posting are dropped, so failed never throws to its caller.
        runCatching { NotificationManagerCompat.from(c).notify(ID_FAILED, n) }
    }
}
