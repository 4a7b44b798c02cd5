package nl.evsator.app.alerts

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L

/**
 * Haalt de stations op en onthoudt zowel de online-status als de cam-status
 * van favoriete programma's. Bij favorieten die NIEUW online gaan wordt een
 * live-melding getoond; bij favorieten die NIEUW een live cam hebben meldt
 * [LiveAlerts.notifyCam] dat de cam live is.
 */
class FavoriteLiveWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val store = LocalStore(applicationContext)
        val alerts = LiveAlerts

        val settings = store.settings.first()
        if (!settings.liveAlerts) return Result.success()

        val favoriteIds = store.favorites.first()
        if (favoriteIds.isEmpty()) return Result.success()

        val fetched = runCatching {
            // A failed fetch stores nothing, so the retry compares against the previous poll.
            StreamTopApi.get(applicationContext).stations().stations
        }.getOrNull() ?: return Result.retry()

        // Online-favorieten.
        val onlineNow = fetched.filter { it.id in favoriteIds && it.isOnline }.associateBy { it.id }
        val wasOnline = store.lastOnlineFavorites.first()
        // State is saved before every later early return, so a poll that shows nothing (first
        // poll, no permission) still sets the baseline the next poll compares against.
        store.setLastOnlineFavorites(onlineNow.keys)

        // Cam-favorieten; onthouden zodat we niet elke poll dezelfde cam
        // opnieuw melden.
        val camFavs = fetched.filter { it.id in favoriteIds && it.camLive }
        val hadCam = store.lastCamFavorites.first()
        store.setLastCamFavorites(camFavs.map { it.id }.toSet())

        // Alleen tonen wat echt nieuw is t.o.v. de vorige poll.
        val newlyOnline = onlineNow.filterKeys { it !in wasOnline }.values.toList()
        val newlyCam    = camFavs.filter { it.id !in hadCam }

        // Eerste poll: bereid de initial-set voor maar notificeer niet.
        val isFirstPoll = wasOnline.isEmpty()
        if (isFirstPoll && !store.hasCheckedBefore()) {
            store.markChecked()
            return Result.success()
        }
        store.markChecked()

        if (newlyOnline.isEmpty() && newlyCam.isEmpty()) return Result.success()

        // Notificatie-permissie ontbreekt → we slaan stil over (state is wel
        // opgeslagen).
        if (ContextCompat.checkSelfPermission(
                applicationContext, Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= 33) {
            return Result.success()
        }

        alerts.ensureChannel(applicationContext)
        val nm = NotificationManagerCompat.from(applicationContext)
        // Live-meldingen — max 5 per poll.
        for (station in newlyOnline.take(5)) {
            // The station id as request code keeps a separate PendingIntent per station; a shared
            // code with FLAG_UPDATE_CURRENT would overwrite the open_station extra.
            val pi = PendingIntent.getActivity(
                applicationContext,
                station.id,
                Intent(applicationContext, MainActivity::class.java)
                    .putExtra("open_station", station.id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notif = NotificationCompat.Builder(applicationContext, "live")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(L.t("\uD83C\uDF99\uFE0F {0} is nu live", station.name))
                .setContentText(station.nowPlaying ?: L.t("Tik om te luisteren"))
                .setContentIntent(pi)
                .setAutoCancel(true)
                .build()
            // Reusing one id per station lets a repeat alert replace the earlier one, and a
            // throwing notify skips only this station.
            runCatching { nm.notify(station.id + 10_000, notif) }
        }
        // Cam-meldingen — ook max 5 per poll.
        for (station in newlyCam.take(5)) alerts.notifyCam(applicationContext, station)
        return Result.success()
    }
}
