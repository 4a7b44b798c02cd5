package nl.evsator.app

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.app.SearchManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionToken
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import android.content.ComponentName
import android.media.audiofx.Equalizer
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
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.TestServer

/** Runs the main looper (and the fake clock) until [cond] holds; network replies come in real time. */
private fun idleUntil(ms: Long = 30_000, stepMs: Long = 50, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + ms
    while (!cond()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs)); Thread.sleep(20)
    }
}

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
    private var service: PlaybackService? = null
    private fun boot(): PlaybackService {
        // A second app start in this JVM: androidx.startup remembers the WorkManager of the first.
        androidx.startup.AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        return bootProviders().also { service = it }
    }
    /** Android destroys the service with the app; its media session must not outlive the test. */
    @After fun stopService() { service?.onDestroy() }

    private fun vmOf(sc: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var vm: MainViewModel
        sc.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }

    private fun waitText(t: String) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    }





    /** Job 22: the sound preset reaches the player's audio session; streamed bytes land in the data counter. */
    @Test fun soundPresetAndDataCounter() {
        val svc = boot()
        val before = Extras.usage.value.first
        PlayerConnection(app).play(1, "EvsaTor FM", "$base/stream/1.wav", null)
        idleUntil { playingUri(svc) != null }
        Extras.setSound("bass")
        // The service's SoundFx holds the Equalizer on the player's audio session.
        val eq = svc.field<Any>("soundFx").field<Equalizer>("eq")
        idleUntil { eq.enabled }
        svc.onDestroy(); service = null
        assertTrue(Extras.usage.value.first > before)
    }


    /** Job 41: Android Auto browses the library tree, gets an item, searches, resumes, and loads artwork. */
    @Test fun androidAutoLibrary() {
        val svc = boot()
        Robolectric.setupContentProvider(ArtProvider::class.java, "nl.evsator.app.art")
        runBlocking { LocalStore(app).apply { if (3 !in favorites.first()) toggleFavorite(3); rememberPlayed(5); rememberPlayed(4) } }
        val f = MediaBrowser.Builder(app, SessionToken(app, ComponentName(app, PlaybackService::class.java))).buildAsync()
        idleUntil { f.isDone }
        val b = f.get()
        fun <T> await(x: com.google.common.util.concurrent.ListenableFuture<T>): T { idleUntil { x.isDone }; return x.get() }
        val root = await(b.getLibraryRoot(null)).value!!
        assertEquals(listOf("live", "favs", "recent", "all"), await(b.getChildren(root.mediaId, 0, 50, null)).value!!.map { it.mediaId })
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

    /** Job 42: Cast options name the Default Media Receiver; with no Cast device or Play services, play stays local. */
    @Test fun castWithoutDevice() {
        assertEquals("CC1AD845", CastOptionsProvider().getCastOptions(app).receiverApplicationId)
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
