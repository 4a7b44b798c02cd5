package nl.evsator.app

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.session.MediaSession
import androidx.test.core.app.ApplicationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.evsator.app.alarm.AlarmReceiver
import nl.evsator.app.alarm.AlarmScheduler
import nl.evsator.app.alarm.ShowReminderReceiver
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.alerts.LiveAlerts
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.alerts.RequestWorker
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.Extras
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlaybackService
import nl.evsator.app.push.Push
import nl.evsator.app.push.PushService
import nl.evsator.app.update.AppUpdater
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.TestServer

@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class BackgroundTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java)!!)
    private val am get() = shadowOf(app.getSystemService(AlarmManager::class.java)!!)

    @Before fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Android names the app's main process after the package; WorkManager runs work at once only there.
        app.applicationInfo.processName = app.packageName
    }

    /** The compose rule runs the app's coroutines and the main looper (fake clock + [stepMs] a turn). */
    private fun idleUntil(ms: Long = 30_000, stepMs: Long = 50, cond: () -> Boolean) = compose.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); cond()
    }
    private fun Notification.opens(key: String) = shadowOf(contentIntent).savedIntent.getIntExtra(key, 0)
    private fun posted(channel: String) = nm.allNotifications.filter { it.channelId == channel }
    private fun armed(receiver: Class<*> = ShowReminderReceiver::class.java) =
        am.scheduledAlarms.filter { a -> a.operation?.let { shadowOf(it).savedIntent?.component?.className } == receiver.name }
    /** The next process start: Android creates the application again. */
    private fun restart() = (app as StApp).onCreate()

    /** The bell arms an alarm (re-armed after a restart); it fires the notification and refreshes from the server. */
    @Test fun showReminder() {
        val show = runBlocking { StreamTopApi.get(app).schedule(1) }.shows.first()
        ShowReminders.toggle(app, show.copy(title = "Oude titel"), 1, "EvsaTor FM")
        app.getSystemService(AlarmManager::class.java)!!.cancel(armed().single().operation!!)
        restart()
        val alarm = armed().single()
        alarm.operation!!.send()
        idleUntil { posted(ShowReminders.CHANNEL).isNotEmpty() }
        val n = posted(ShowReminders.CHANNEL).single()
        assertEquals(1, n.opens("open_station"))
        assertEquals(1, shadowOf(n.actions[0].actionIntent).savedIntent.getIntExtra("play_station", 0))
        idleUntil { ShowReminders.all(app).single().title == show.title }
    }

    /** The alarm starts PlaybackService with ALARM; it rings, fades in and the next alarm is armed;
     *  a one-time alarm (no days) is switched off once it has rung. */
    @Test fun wakeUpAlarm() {
        val a = AlarmSettings(enabled = true, hour = 6, minute = 30, days = (1..7).toSet(), stationId = 2, stationName = "Polder Radio")
        runBlocking { LocalStore(app).saveAlarm(a) }
        val next = AlarmScheduler.apply(app, a)
        val fire = armed(AlarmReceiver::class.java).single()
        assertEquals(next, fire.triggerAtMs)
        app.getSystemService(AlarmManager::class.java)!!.cancel(fire.operation!!) // handed out by AlarmManager
        fire.operation!!.send()
        idleUntil { shadowOf(app).peekNextStartedService() != null }
        val start = shadowOf(app).nextStartedService
        assertEquals(PlaybackService.ACTION_ALARM, start.action)
        assertEquals(2, start.getIntExtra(PlaybackService.EXTRA_ALARM_ID, 0))
        val svc = bootProviders()
        svc.onStartCommand(start, 0, 1)
        val ring = shadowOf(svc).lastForegroundNotification!!
        assertEquals(L.t("⏰ Goedemorgen!"), ring.extras.getString(Notification.EXTRA_TITLE))
        val exo = svc.javaClass.getDeclaredField("session").apply { isAccessible = true }.get(svc) as MediaSession
        idleUntil { exo.player.isPlaying }
        assertEquals("$base/stream/2.wav", exo.player.currentMediaItem?.localConfiguration?.uri.toString())
        assertTrue(exo.player.volume < 0.5f)
        idleUntil(stepMs = 1000) { exo.player.volume == 1f }
        idleUntil { armed(AlarmReceiver::class.java).isNotEmpty() }
        runBlocking { LocalStore(app).saveAlarm(a.copy(days = emptySet())) }
        armed(AlarmReceiver::class.java).forEach { app.getSystemService(AlarmManager::class.java)!!.cancel(it.operation!!) }
        fire.operation!!.send()
        idleUntil { !runBlocking { LocalStore(app).alarm.first() }.enabled && armed(AlarmReceiver::class.java).isEmpty() }
    }
    private val base get() = TestServer.server.baseUrl

    /** Each push type posts its notification, and a tap opens what it names. */
    @Test fun pushMessages() {
        val svc = Robolectric.buildService(PushService::class.java).create().get()
        val opens = listOf("msgbar" to Push.EXTRA_OPEN_MSGBAR, "live" to "open_station", "gz_new" to "open_station",
            "broadcast" to "open_station", "admin_msg" to "open_station", "request" to "open_requests",
            "played" to "play_station", "skipped" to "open_station", "cam" to Push.EXTRA_OPEN_CAM,
            "owner_down" to "open_station", "owner_up" to "open_station", "test" to null)
        for ((type, key) in opens) {
            app.getSystemService(NotificationManager::class.java)!!.cancelAll()
            svc.onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com")
                .setData(mapOf("type" to type, "station_id" to "7", "station" to "Kustgolf", "song" to "Neon Rain")).build())
            val n = nm.allNotifications.single()
            assertTrue(type, n.extras.getString(Notification.EXTRA_TITLE)!!.isNotBlank())
            if (key != null) assertEquals(type, 7, n.opens(key)) else assertNull(n.contentIntent)
        }
    }

    /** Registration needs an FCM token; with no Firebase project there is none, so nothing is registered. */
    @Test fun pushRegistrationWithoutFirebase() {
        val before = TestServer.server.pushRegistrations().size
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("fcm-token")
        // Push.sync asks FirebaseMessaging for the token; with the placeholder options that fails at once.
        val token = FirebaseMessaging.getInstance().token
        idleUntil { token.isComplete }
        assertFalse(token.isSuccessful)
        Thread.sleep(1_000)
        assertNull(Extras.pushToken)
        assertEquals(before, TestServer.server.pushRegistrations().size)
    }

    /** WorkManager runs FavoriteLiveWorker against the server; a favourite that went live is announced. */
    @Test fun favoriteLiveAlert() {
        bootProviders()
        runBlocking {
            LocalStore(app).apply {
                setLiveAlerts(true); if (1 !in favorites.first()) toggleFavorite(1); setLastOnlineFavorites(emptySet()); markChecked()
            }
        }
        LiveAlerts.sync(app)
        // Android reports the (validated, internet) network to WorkManager's network callbacks.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val net = cm.activeNetwork!!
        val caps = cm.getNetworkCapabilities(net)!!.also { c -> NET_UP.forEach { shadowOf(c).addCapability(it) } }
        idleUntil {
            shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(net, caps) }
            posted(LiveAlerts.CHANNEL).any { it.opens("open_station") == 1 }
        }
    }
    private val NET_UP = listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /** RequestWorker finds a new request on a station of the logged-in DJ and announces it. */
    @Test fun newRequestAlert() {
        bootProviders()
        val api = StreamTopApi.get(app)
        runBlocking { api.djLogin("djmike", "dj-pass", false) }
        try {
            val wm = WorkManager.getInstance(app)
            fun runWorker() = OneTimeWorkRequest.from(RequestWorker::class.java).also { wm.enqueue(it) }.id
                .let { id -> idleUntil { wm.getWorkInfoById(id).get()?.state?.isFinished == true } }
            runWorker() // the first round notes the newest request
            val form = runBlocking { api.requestForm(1) }
            runBlocking { api.sendSongRequest(1, "Kite Theory - Neon Rain", "Tom", "", form.t!!) }
            runWorker()
            val n = posted(RequestAlerts.CHANNEL).single()
            assertEquals(1, n.opens("open_requests"))
        } finally {
            runBlocking { api.logout("dj") }
        }
    }

    /** A connected car or headset offers the last station, only with the setting on. */
    @Test fun carBluetoothAutoplay() {
        runBlocking { LocalStore(app).rememberPlayed(2) }
        val dev = app.getSystemService(BluetoothManager::class.java)!!.adapter.getRemoteDevice("00:11:22:33:44:55")
        val acl = Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, dev)
        app.sendBroadcast(acl)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(nm.allNotifications.isEmpty())
        Extras.setBtAuto(true)
        app.sendBroadcast(acl)
        idleUntil { nm.allNotifications.isNotEmpty() }
        assertEquals(2, nm.allNotifications.single().opens("play_station"))
    }

    /** The server's newer version shows the update dialog; "Update now" downloads it and hands it to the installer. */
    @Test fun appUpdate() {
        val downloads = TestServer.server.st.downloads.size
        launchMain().use {
            idleUntil { compose.onAllNodesWithText(L.t("Update beschikbaar"), substring = true).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(L.t("Versie {0} staat klaar.", "2.5.3")).assertExists()
            compose.onNodeWithText(L.t("Nu bijwerken")).performClick()
            idleUntil { TestServer.server.st.downloads.size == downloads + 1 }
            // The server's file is no package of this app, so the app refuses to install it.
            idleUntil { compose.onAllNodesWithText(L.t("Downloaden lukte niet. Controleer je internet en probeer het opnieuw.")).fetchSemanticsNodes().isNotEmpty() }
        }
        // "Install" with a real package of this app (the build's resources): the system installer gets it.
        val apk = File(app.cacheDir, "updates/EvsaTor-2.5.3.apk").apply { parentFile!!.mkdirs(); File("target/resources.ap_").copyTo(this) }
        AppUpdater.install(app, apk)
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        AppUpdater.install(app, apk)
        val install = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("nl.evsator.app.files", install.data!!.authority)
    }

    /** An uncaught crash is written down and sent at the next start. */
    @Test fun crashReport() {
        Thread { throw IllegalStateException("t6 boom") }.apply { start(); join() }
        val f = File(app.filesDir, "last_crash.txt")
        assertTrue(f.readText().contains("t6 boom"))
        restart()
        idleUntil { TestServer.server.crashReports().any { "t6 boom" in it["trace"].orEmpty() } }
        idleUntil { !f.exists() }
    }

    /** The app start is tracked (install and open, one installation id). */
    @Test fun usageTracking() {
        val before = TestServer.server.trackedEvents().size
        launchMain().use {
            idleUntil { TestServer.server.trackedEvents().drop(before).map { it["ev"] }.containsAll(listOf("install", "open")) }
        }
        val mine = TestServer.server.trackedEvents().drop(before).filter { it["ev"] in setOf("install", "open") }
        assertEquals(1, mine.map { it["iid"] }.toSet().size)
    }
}
