package nl.evsator.app

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.app.SearchManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.view.View
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.ModuleUnavailableException
import android.content.ComponentName
import android.media.audiofx.Equalizer
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.evsator.app.data.Extras
import nl.evsator.app.data.LocalStore
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.ArtProvider
import nl.evsator.app.playback.CastManager
import nl.evsator.app.playback.CastOptionsProvider
import nl.evsator.app.playback.PlaybackService
import nl.evsator.app.playback.PlayerConnection
import nl.evsator.app.playback.StationWidget
import nl.evsator.app.playback.StationWidgetConfigActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.TestServer

@Suppress("UNCHECKED_CAST")
private fun <T> Any.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
private val app: Application get() = ApplicationProvider.getApplicationContext()
private val base: String get() = TestServer.server.baseUrl
private fun player(svc: PlaybackService): Player = svc.sessions.first().player
private fun playingUri(svc: PlaybackService) =
    svc.sessions.firstOrNull()?.player?.takeIf { it.isPlaying }?.currentMediaItem?.localConfiguration?.uri?.toString()

@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class PlaybackTest {
    @get:Rule val compose = createEmptyComposeRule()
    private fun boot() = bootProviders()

    /**
     * Waits (up to [ms] of real time) until [cond] holds: the compose rule runs the app's coroutines and
     * the main looper, whose fake clock moves on by [stepMs] a turn; network replies come in real time.
     */
    private fun idleUntil(ms: Long = 30_000, stepMs: Long = 50, cond: () -> Boolean) = compose.waitUntil(ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); cond()
    }

    private fun waitText(t: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    /** Tap a station, it plays from the server; Stop ends it. */
    @Test fun playAndStop() {
        val svc = boot()
        val hits = TestServer.server.listenHits(2)
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { sc ->
            waitText("Polder Radio")
            compose.onAllNodesWithText("Polder Radio").onFirst().performClick()
            val widget = app.getSharedPreferences("radio_widget", 0)
            idleUntil { playingUri(svc) == "$base/stream/2.wav" && widget.getBoolean("playing", false) }
            assertEquals("Polder Radio", widget.getString("station", null))
            // Robolectric's network is mobile data: the warning shows once.
            waitText(L.t("📶 Je luistert via mobiele data: ongeveer {0} MB per uur.", Extras.mbPerHour(96)))
            idleUntil { TestServer.server.listenHits(2) == hits + 1 }
            assertEquals(2, runBlocking { LocalStore(app).recent.first().first() })
            val shortcut = ShortcutManagerCompat.getDynamicShortcuts(app).first()
            assertEquals("station_2", shortcut.id)
            assertEquals(2, shortcut.intent.getIntExtra("play_station", 0))

            compose.onNodeWithContentDescription(L.t("Stop")).performClick()
            idleUntil { player(svc).mediaItemCount == 0 && !player(svc).isPlaying }
            idleUntil { !widget.getBoolean("playing", true) }
            assertNull(vmOf(sc).playback.value.stationId)
        }
    }

    /** Playing on mobile data: wifi-only blocks, the low-data setting plays the station's low stream. */
    @Test fun mobileDataRules() {
        val svc = boot()
        ActivityScenario.launch<MainActivity>(launcherIntent()).use { sc ->
            val vm = vmOf(sc)
            idleUntil { vm.station(3) != null }
            Extras.setWifiOnly(true)
            sc.onActivity { vm.play(vm.station(3)!!) }
            waitText(L.t("📶 Je staat op 'alleen via wifi'. Zet dat uit bij Instellingen om via mobiele data te luisteren."))
            assertNull(vm.playback.value.stationId)

            Extras.setWifiOnly(false); Extras.setLowData(true)
            sc.onActivity { vm.play(vm.station(3)!!) }
            idleUntil { playingUri(svc) == "$base/stream/3.wav?low=1" }
            waitText(L.t("📶 Datazuinig: {0} speelt in lagere kwaliteit.", "Kustgolf"))
        }
    }

    /** The sleep timer from the player screen fades out and stops playback. */
    @Test fun sleepTimer() {
        val svc = boot()
        ActivityScenario.launch<MainActivity>(launcherIntent { putExtra("play_station", 4) }).use { sc ->
            idleUntil { playingUri(svc) == "$base/stream/4.wav" }
            val ui = Screen(compose).apply { stopClock() }   // the player screen animates while the station plays
            ui.until { compose.onAllNodesWithText("Stadsradio Centrum").fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithText("Stadsradio Centrum").onLast().performClick() // the mini player opens the player screen
            compose.mainClock.advanceTimeBy(1_000)   // the player screen's entry animation ends
            ui.tapIcon(L.t("Slaaptimer"))
            ui.tap(L.t("{0} minuten", 15), exact = true)
            assertNotNull(vmOf(sc).sleepAt.value)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14))
            idleUntil(stepMs = 1000) { vmOf(sc).sleepAt.value == null }
            idleUntil { !player(svc).playWhenReady }
            assertEquals(1f, player(svc).volume)
        }
    }

    /** A shortcut / notification / widget hands in play_station; the Assistant hands in a search. */
    @Test fun playFromOutside() {
        val svc = boot()
        ActivityScenario.launch<MainActivity>(launcherIntent { putExtra("play_station", 3) }).use {
            idleUntil { playingUri(svc) == "$base/stream/3.wav" }
        }
        val search = Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
            .setClassName(app, MainActivity::class.java.name).putExtra(SearchManager.QUERY, "speel polder radio")
        ActivityScenario.launch<MainActivity>(search).use {
            idleUntil { playingUri(svc) == "$base/stream/2.wav" }
        }
    }

    /** The sound preset reaches the player's audio session; streamed bytes land in the data counter. */
    @Test fun soundPresetAndDataCounter() {
        val svc = boot()
        val before = Extras.usage.value.first
        PlayerConnection(app).play(1, "EvsaTor FM", "$base/stream/1.wav", null)
        idleUntil { playingUri(svc) != null }
        Extras.setSound("bass")
        // The service's SoundFx holds the Equalizer on the player's audio session.
        val eq = svc.field<Any>("soundFx").field<Equalizer>("eq")
        idleUntil { eq.enabled }
        svc.onDestroy()
        assertTrue(Extras.usage.value.first > before)
    }

    /** The configure activity lists the server's stations; the widget shows the chosen one and plays it. */
    @Test fun homeScreenWidget() {
        val svc = boot()
        val awm = AppWidgetManager.getInstance(app)
        val wid = shadowOf(awm).createWidget(StationWidget::class.java, R.layout.widget_station)
        val cfg = Intent(app, StationWidgetConfigActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, wid)
        ActivityScenario.launchActivityForResult<StationWidgetConfigActivity>(cfg).use { sc ->
            waitText("Kustgolf")
            compose.onAllNodesWithText("Kustgolf", substring = true).onFirst().performClick()
            idleUntil { var done = false; sc.onActivity { done = it.isFinishing }; done }
            assertEquals(Activity.RESULT_OK, sc.result.resultCode)
        }
        val v = shadowOf(awm).getViewFor(wid)!!
        assertEquals("Kustgolf", v.findViewById<TextView>(R.id.widget_title)!!.text.toString())
        assertNotNull(BitmapFactory.decodeFile(File(app.filesDir, "widget/w${wid}_bg.jpg").path))
        assertNotNull(v.findViewById<ImageView>(R.id.widget_icon)!!.drawable)

        v.findViewById<View>(R.id.widget_root)!!.performClick()
        assertEquals(3, shadowOf(app).nextStartedActivity.getIntExtra("open_station", 0))
        v.findViewById<View>(R.id.widget_play)!!.performClick()
        ActivityScenario.launch<MainActivity>(shadowOf(app).nextStartedActivity).use {
            idleUntil { playingUri(svc) == "$base/stream/3.wav" }
            idleUntil { shadowOf(awm).getViewFor(wid)!!.findViewById<TextView>(R.id.widget_sub)!!.text.startsWith("♪") }
            // While it plays the button pauses: a media key through Media3's MediaButtonReceiver, which Android hands to the service.
            shadowOf(awm).getViewFor(wid)!!.findViewById<View>(R.id.widget_play)!!.performClick()
            var key: Intent? = null
            idleUntil { key = generateSequence { shadowOf(app).nextStartedService }.lastOrNull { it.action == Intent.ACTION_MEDIA_BUTTON } ?: key; key != null }
            svc.onStartCommand(key, 0, 1)
            idleUntil { !player(svc).playWhenReady }
        }
    }

    /** Android Auto browses the library tree, gets an item, searches, resumes, and loads artwork. */
    @Test fun androidAutoLibrary() {
        val svc = boot()
        Robolectric.setupContentProvider(ArtProvider::class.java, "nl.evsator.app.art")
        runBlocking { LocalStore(app).apply { if (3 !in favorites.first()) toggleFavorite(3); rememberPlayed(5); rememberPlayed(4) } }
        val f = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil { f.isDone }
        val b = f.get()
        fun <T> await(x: com.google.common.util.concurrent.ListenableFuture<T>): T { idleUntil { x.isDone }; return x.get() }
        val root = await(b.getLibraryRoot(null)).value!!
        assertEquals(listOf("favs", "recent", "live", "all"), await(b.getChildren(root.mediaId, 0, 50, null)).value!!.map { it.mediaId })
        fun ids(folder: String) = await(b.getChildren(folder, 0, 50, null)).value!!.map { it.mediaId }
        assertTrue("station-3" in ids("favs"))
        assertEquals(listOf("station-4", "station-5"), ids("recent").take(2))
        assertFalse("station-5" in ids("live"))
        assertEquals(6, ids("all").size)
        val item = await(b.getItem("station-2")).value!!
        assertEquals("Polder Radio", item.mediaMetadata.title.toString())
        assertTrue(item.mediaMetadata.isPlayable == true)
        await(b.search("kust", null))
        assertEquals(listOf("station-3"), await(b.getSearchResult("kust", 0, 10, null)).value!!.map { it.mediaId })
        val art = item.mediaMetadata.artworkUri!!
        assertEquals("content", art.scheme)
        // Android Auto reads it from another process, off the main thread.
        val bmp = java.util.concurrent.Executors.newSingleThreadExecutor()
            .submit<android.graphics.Bitmap?> { BitmapFactory.decodeStream(app.contentResolver.openInputStream(art)) /* Robolectric can't close it on JDK 17 */ }
        idleUntil { bmp.isDone }
        assertNotNull(bmp.get())
        // Playback resumption: play with an empty playlist resumes the last station.
        b.play()
        idleUntil { playingUri(svc) == "$base/stream/4.wav" }
        b.release()
    }

    /** Cast options name the Default Media Receiver; with no Cast device or Play services, play stays local. */
    @Test fun castWithoutDevice() {
        assertEquals("CC1AD845", CastOptionsProvider().getCastOptions(app).receiverApplicationId)
        // The manifest holds what Play services checks; what stops CastContext here is Play services' own Cast module.
        assertTrue(runCatching { CastContext.getSharedInstance(app) }.exceptionOrNull()?.cause is ModuleUnavailableException)
        val cast = CastManager(app)
        assertFalse(cast.state.value.available)
        cast.load("$base/stream/1.wav", "EvsaTor FM", null, null); cast.toggle(); cast.stop(); cast.disconnect()
        assertFalse(cast.isConnected)
        val svc = boot()
        val pc = PlayerConnection(app)
        pc.play(1, "EvsaTor FM", "$base/stream/1.wav", null)
        idleUntil { playingUri(svc) == "$base/stream/1.wav" }
        assertNull(pc.state.value.castDevice)
    }
}
