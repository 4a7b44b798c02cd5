/*
 * Keeps the process in the foreground while CamEngine is in the LIVE or STARTING phase, and shows
 * viewers, reactions and the latest chat message in a notification. The start path runs from
 * start() to onStartCommand, which creates the channel, posts the first notification through
 * startForeground, takes the wake and wifi locks, and launches one collector on CamEngine.state.
 * That collector reposts the notification when the watched fields change, and it stops the service
 * once the phase leaves LIVE and STARTING. The stop action calls CamEngine.stopLive, and onDestroy
 * cancels the scope and releases both locks.
 */
package nl.evsator.app.cam

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.i18n.L

/**
 * Foreground-service die het proces actief houdt tijdens een camera-uitzending
 * en een melding toont met kijkers, reacties en het laatste chatbericht.
 */
class CamLiveService : Service() {

    private val CHANNEL = "camlive"
    /**
     * startForeground and notify share this id, so each update replaces the foreground
     * notification instead of adding a second one.
     */
    private val NOTIF_ID = 4711
    /**
     * stop() sends this same string literally, so both paths reach the stop branch in
     * onStartCommand.
     */
    private val ACTION_STOP = "nl.evsator.app.cam.STOP"

    /**
     * The collector runs on the main thread, and cancelling this scope in onDestroy ends every
     * coroutine launched on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var watch: Job? = null
    private var wake: PowerManager.WakeLock? = null
    private var wifi: WifiManager.WifiLock? = null

    /**
     * Each start() call arrives here, so this method may run several times during one broadcast.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == ACTION_STOP) {
            CamEngine.stopLive()
            stopSelfNow()
            return START_NOT_STICKY
        }
        ensureChannel()
        val first = build(CamEngine.state.value)
        // From API 30 the camera foreground-service type is passed explicitly; older versions use
        // the untyped overload.
        if (Build.VERSION.SDK_INT >= 30)
            startForeground(NOTIF_ID, first, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)
        else
            startForeground(NOTIF_ID, first)
        acquireLocks()

        // Cancelling the previous collector first keeps exactly one collector alive when
        // onStartCommand runs again.
        watch?.cancel()
        watch = scope.launch {
            CamEngine.state
                .map {
                    // Only changes in these six values trigger work, because distinctUntilChanged
                    // compares the lists by equality; a change elsewhere, such as in since or
                    // stations, reposts nothing until one of these also changes.
                    listOf(it.phase, it.viewers, it.message, it.reactions, it.limited,
                        it.chat.lastOrNull()?.id)
                }
                .distinctUntilChanged()
                .collect { f ->
                    if (f[0] != CamEngine.Phase.LIVE && f[0] != CamEngine.Phase.STARTING) {
                        stopSelfNow()
                    } else {
                        val nm = getSystemService(NotificationManager::class.java)
                        // build reads the latest state.value rather than the mapped list, so the
                        // notification also picks up fields outside the comparison.
                        nm?.notify(NOTIF_ID, build(CamEngine.state.value))
                    }
                }
        }
        return START_NOT_STICKY
    }

    private fun stopSelfNow() {
        // Removing the notification before stopSelf makes it disappear together with the service,
        // and onDestroy then does the cleanup.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Houdt CPU en wifi wakker zolang de uitzending loopt. De wakelock vervalt
     * na uiterlijk 6 uur; beide worden in onDestroy vrijgegeven.
     */
    @android.annotation.SuppressLint("WakelockTimeout")
    @Suppress("DEPRECATION")
    private fun acquireLocks() {
        // These null checks keep a repeated onStartCommand from creating second locks, and with
        // reference counting off a single release frees each lock. 6 × 60 × 60 × 1000 = 21,600,000
        // ms, which is six hours.
        if (wake == null) {
            wake = (getSystemService(POWER_SERVICE) as? PowerManager)
                ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "EvsaTor:camlive")
                ?.apply { setReferenceCounted(false); acquire(6L * 60 * 60 * 1000) }
        }
        if (wifi == null) {
            wifi = (applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager)
                ?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "EvsaTor:camlive")
                ?.apply { setReferenceCounted(false); acquire() }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        watch?.cancel()
        scope.cancel()
        // runCatching swallows any exception from release, so the remaining cleanup and
        // super.onDestroy still run.
        runCatching { wake?.release() }
        runCatching { wifi?.release() }
        wake = null; wifi = null
        super.onDestroy()
    }

    private fun ensureChannel() {
        val nm = getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only when it does not exist yet, so its settings stay as first
        // registered.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            val ch = NotificationChannel(CHANNEL, L.t("Live met camera"), NotificationManager.IMPORTANCE_LOW)
            ch.description = L.t("Melding zolang je live bent met de studiocam")
            nm.createNotificationChannel(ch)
        }
    }

    private fun build(s: CamEngine.State): Notification {
        // Request codes 7 and 8 keep the two PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes their extras on every rebuild.
        val openIntent = PendingIntent.getActivity(
            this, 7,
            Intent(this, MainActivity::class.java).putExtra(EXTRA_OPEN_CAM, true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val stopIntent = PendingIntent.getService(
            this, 8,
            Intent(this, CamLiveService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // An empty or blank station list falls back to the fixed title name.
        val stationName = s.stations.joinToString(", ").ifBlank { "EvsaTor" }
        val builder = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(L.t("🔴 Live met camera · {0}", stationName))
            .setContentText(
                // Servermelding, anders het aantal kijkers met de reacties.
                s.message ?: run {
                    // Reactions keep the order of REACTIONS, and counts of zero or less are
                    // dropped. For example, viewers = 1 with one reaction at 2 gives "1 kijker ·
                    // icon 2".
                    val react = CamEngine.REACTIONS.mapNotNull { (k, icon) ->
                        s.reactions[k]?.takeIf { it > 0 }?.let { "$icon $it" }
                    }
                    L.t("{0} kijker{1}", s.viewers, if (s.viewers == 1) "" else "s") +
                        (if (react.isNotEmpty()) " · " + react.joinToString(" ")
                         else L.t(" · blijft live op de achtergrond"))
                }
            )
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setUsesChronometer(s.since > 0)
            .setWhen(if (s.since > 0) s.since else System.currentTimeMillis())
            .setContentIntent(openIntent)
            .addAction(0, L.t("Stop uitzending"), stopIntent)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        // The expanded text appears only when a non-host chat message exists.
        s.chat.lastOrNull { !it.host }?.let {
            builder.setStyle(NotificationCompat.BigTextStyle()
                .bigText(L.t("{0} kijkers\n💬 {1}: {2}", s.viewers, it.name, it.text)))
        }
        return builder.build()
    }

    companion object {
        const val EXTRA_OPEN_CAM = "open_cam"

        /**
         * startForegroundService requires the service to call startForeground shortly after, which
         * the non-stop branch of onStartCommand does.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context, Intent(context, CamLiveService::class.java)
            )
        }

        fun stop(context: Context) {
            // Any exception thrown by startService is swallowed, so callers never see stop() fail.
            runCatching {
                context.startService(
                    Intent(context, CamLiveService::class.java)
                        .setAction("nl.evsator.app.cam.STOP")
                )
            }
        }
    }
}
