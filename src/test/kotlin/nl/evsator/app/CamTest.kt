package nl.evsator.app

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.media3.session.MediaSession
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.serialization.json.jsonPrimitive
import nl.evsator.app.cam.CamEngine
import nl.evsator.app.cam.CamLiveService
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlaybackService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSurfaceView
import org.webrtc.EglBase
import org.webrtc.RendererCommon
import org.webrtc.SurfaceViewRenderer
import org.webrtc.VideoTrack
import stubs.SongReq
import stubs.TestServer

/**
 * The studio cam: watching a live cam and going live with the phone camera.
 * The camera and WebRTC's native library are absent here: CamEngine.init throws
 * UnsatisfiedLinkError after it has set up its context and API client, so the engine's server-side
 * signalling runs with a stand-in video track and no peer connections (no offers, relays or ICE).
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class CamTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val api get() = StreamTopApi.get(app)
    private val st get() = TestServer.server.st
    private var svc: PlaybackService? = null
    private val tag = System.nanoTime().toString().takeLast(6)   // server state outlives a test

    /** launchMain, ending the PlaybackService (and any media session) of an earlier launch first:
     *  Media3 keeps session ids per process. */
    private fun launch(intent: Intent): ActivityScenario<MainActivity> {
        svc?.onDestroy()
        (MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }.get(null) as Map<*, *>)
            .values.toList().forEach { runCatching { (it as MediaSession).release() } }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        svc = bootProviders()
        return ActivityScenario.launch(intent)
    }
    @After fun endService() { svc?.onDestroy(); svc = null }

    /** The OPEN_CAM extra opens the cam page in a WebView, full screen turns landscape and back,
     *  the screen stays on while watching; cam chat reads, sends and (as moderator) removes. */
    @Test fun watchLiveCamWithChatFromOpenCamExtra() {
        runBlocking { api.login("eigenaar", "owner-pass", "424242", false) }
        val cfg = runBlocking { api.camCfg() }
        // Another device of the owner is live on station 1 and a viewer has chatted.
        val token = runBlocking { api.camPost(mapOf("action" to "start", "stream_id" to "1", "csrf_token" to cfg.csrf, "force" to "1")) }["token"]!!.jsonPrimitive.content
        viewer("/cam_chat_post?id=1", "name" to "Kees", "text" to "Hoi studio")
        try {
            launch(launcherIntent { putExtra("nl.evsator.app.OPEN_CAM", 1) }).use { sc ->
                waitText("Hoi studio")
                sc.onActivity { a ->
                    val web = views(a.window.decorView).filterIsInstance<WebView>().single()
                    assertEquals("${TestServer.server.baseUrl}/widget_cam?id=1&label=0", shadowOf(web).lastLoadedUrl)
                    // The page can't lead the WebView away from the cam widget.
                    val client = shadowOf(web).webViewClient
                    assertFalse(client.shouldOverrideUrlLoading(web, request(shadowOf(web).lastLoadedUrl)))
                    assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/page")))
                    assertTrue(views(a.window.decorView).any { it.keepScreenOn })
                    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation)
                }
                // Full screen is landscape; back leaves it and restores the orientation.
                compose.onNodeWithContentDescription(L.t("Fullscreen")).performClick()
                compose.waitForIdle()
                sc.onActivity { a -> assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation) }
                sc.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
                sc.onActivity { a -> assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, a.requestedOrientation) }

                // Send as a viewer: without a name it asks for one; a sent message leaves the field
                // empty and the warning gone, so the next one goes out on its own.
                val fields = compose.onAllNodes(hasSetTextAction())
                fields[1].performTextInput("Mooi beeld")
                compose.onNodeWithText(L.t("Stuur")).performClick()
                waitText(L.t("Vul eerst je naam in."))
                fields[0].performTextInput("Lotte")
                compose.onNodeWithText(L.t("Stuur")).performClick()
                waitUntil { camChat(1).any { it.name == "Lotte" && it.text == "Mooi beeld" } }
                compose.waitUntil(10_000) { compose.onAllNodesWithText(L.t("Vul eerst je naam in.")).fetchSemanticsNodes().isEmpty() }
                fields[1].performTextInput("Nog een groet")
                compose.onNodeWithText(L.t("Stuur")).performClick()
                waitUntil { camChat(1).any { it.name == "Lotte" && it.text == "Nog een groet" } }

                // The owner is a moderator: long-press a viewer's message and remove it.
                val kees = camChat(1).first { it.text == "Hoi studio" }.id
                compose.onNodeWithText("Hoi studio", substring = true).performTouchInput { longClick() }
                compose.onNodeWithText(L.t("Weghalen")).performClick()
                waitUntil { synchronized(st) { kees in st.station(1)!!.camChat.gone } }
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Hoi studio", substring = true).fetchSemanticsNodes().isEmpty() }

                // Leaving the screen lets the screen turn off again.
                compose.onNodeWithContentDescription("Terug").performClick()
                compose.waitForIdle()
                sc.onActivity { a -> assertTrue(views(a.window.decorView).none { it.keepScreenOn }) }
            }
        } finally {
            runBlocking { api.camPost(mapOf("action" to "stop", "stream_id" to "1", "csrf_token" to cfg.csrf, "token" to token)); api.logout("all") }
        }
    }

    /** The starts of going live: evsator://cam, the Studio tab's go-live tile and the open_cam extra open the
     *  lobby with the stations from cam_cfg; without the camera permission it asks for it and can't go
     *  live. (Granting it starts the preview, whose WebRTC init fails here: no native library.) */
    @Test fun goLiveLobbyFromDeepLinkExtraAndTile() {
        runBlocking { api.login("eigenaar", "owner-pass", "424242", false) }
        try {
            launch(Intent(Intent.ACTION_VIEW, Uri.parse("evsator://cam")).setClassName(app, MainActivity::class.java.name)).use { sc ->
                // The lobby lists the owner's stations from cam_cfg and asks for the camera first.
                waitText(L.t("Waar ga je live? (meerdere kan)"))
                compose.onNodeWithText("Polder Radio").assertExists()
                compose.onNodeWithText(L.t("🔴  Ga live"), substring = true).assertIsNotEnabled()
                compose.onNodeWithText(L.t("Camera-toestemming geven")).performClick()
                sc.onActivity { a ->
                    assertTrue("android.permission.CAMERA" in shadowOf(a).lastRequestedPermission.requestedPermissions)
                }
                // Back on the list, the Studio tab's go-live tile opens the lobby again.
                compose.onNodeWithContentDescription(L.t("Terug")).performClick()
                compose.onNodeWithText(L.t("Studio")).performClick()
                waitText(L.t("Ga live"))
                compose.onNodeWithText(L.t("Ga live")).performClick()
                waitText(L.t("Waar ga je live? (meerdere kan)"))
            }
            // The open_cam extra (the live notification's tap) opens it too.
            launch(launcherIntent { putExtra("open_cam", true) }).use {
                waitText(L.t("Waar ga je live? (meerdere kan)"))
            }
        } finally {
            runBlocking { api.logout("all") }
        }
    }

    /** Going live, from CamEngine and CamLiveService: /cam_signal start, host polls with caption,
     *  snapshot, reactions, cam chat as host, the foreground notification, the host's screen from its
     *  tap (chat over the picture and its menu, open requests) and its stop action. */
    @Config(shadows = [NoEglRenderer::class])
    @Test fun goLiveSignallingServiceAndHostChat() {
        runBlocking { api.login("eigenaar", "owner-pass", "424242", false) }
        // init sets the context and API client, then fails on the absent native library.
        runCatching { CamEngine.init(app) }
        setTrack(VideoTrack(1L))   // stand-in for the camera's video track
        val events = mutableListOf<String>()
        val collector = CoroutineScope(Dispatchers.IO)
        collector.launch { CamEngine.reactionEvents.collect { synchronized(events) { events += it } } }
        try {
            val cfg = runBlocking { api.camCfg() }
            assertNull(runBlocking { CamEngine.goLive(cfg, 2, emptyList(), null, force = true) })
            assertEquals("eigenaar", synchronized(st) { st.station(2)!!.liveCam()?.host })

            // The lobby starts the foreground service; its notification names the station.
            CamLiveService.start(app)
            val started = shadowOf(app).nextStartedService
            val svc = Robolectric.buildService(CamLiveService::class.java, started).create().startCommand(0, 1).get()
            val n = shadowOf(svc).lastForegroundNotification
            assertEquals("camlive", n.channelId)
            assertTrue(n.extras.getString("android.title")!!.contains("Polder Radio"))
            assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
            assertTrue(shadowOf(n.contentIntent).savedIntent.getBooleanExtra("open_cam", false))

            // Caption goes out with the host poll and comes back from the server.
            CamEngine.setCaption("Op  het dak ")
            waitUntil { CamEngine.state.value.captionLive == "Op het dak" }
            // A snapshot goes to the server as the frame sink sends it (Robolectric's YuvImage can't
            // encode the camera frame to JPEG, so the JPEG is handed in).
            val snaps = CamEngine.state.value.snapshots
            sendSnap(byteArrayOf(1, 2, 3))
            assertEquals(snaps + 1, CamEngine.state.value.snapshots)
            assertTrue(synchronized(st) { st.station(2)!!.cam!!.snap.contentEquals(byteArrayOf(1, 2, 3)) })
            // Reactions: counts and a floating emoji.
            waitUntil { CamEngine.state.value.reactions.isNotEmpty() }
            viewer("/cam_react?id=2", "k" to "hart")
            waitUntil { CamEngine.state.value.reactions["hart"] == 1 && synchronized(events) { events == listOf("❤️") } }

            // Cam chat as host: a viewer's message arrives (and shows in the notification), the host
            // answers, then removes and blocks the viewer.
            val who = "Kees$tag"
            viewer("/cam_chat_post?id=2", "name" to who, "text" to "Hallo")
            waitUntil { CamEngine.state.value.chat.any { it.name == who } }
            shadowOf(Looper.getMainLooper()).idle()
            val nm = app.getSystemService(NotificationManager::class.java)
            assertTrue(shadowOf(nm).getNotification(4711).extras.getCharSequence("android.bigText").toString().contains("$who: Hallo"))
            assertNull(runBlocking { CamEngine.chatSay("Welkom $tag") })
            assertTrue(CamEngine.state.value.chat.any { it.host && it.text == "Welkom $tag" })
            // The notification's tap opens the host's screen: a new message shows over the picture and
            // its long-press menu removes it for everyone; an open request is marked played. (The
            // screen's renderer can't tap the stand-in track: no native library.)
            setTrack(null)
            val req = synchronized(st) { SongReq(st.nextId(), "Song $tag", "T7", "").also { st.station(2)!!.requests += it } }
            launch(shadowOf(n.contentIntent).savedIntent).use {
                waitText(req.song)
                viewer("/cam_chat_post?id=2", "name" to who, "text" to "Hoi $tag")
                waitText("Hoi $tag")
                compose.onNodeWithText("Hoi $tag", substring = true).performTouchInput { longClick() }
                compose.onNodeWithText(L.t("Voor iedereen verwijderen")).performClick()
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Hoi $tag", substring = true).fetchSemanticsNodes().isEmpty() }
                assertTrue(synchronized(st) { st.station(2)!!.camChat.items.none { it.text == "Hoi $tag" } })
                compose.onNodeWithText(L.t("✓ Gedraaid")).performScrollTo().performClick()
                waitUntil { synchronized(st) { req.status == "played" } }
            }
            assertTrue(viewer("/cam_chat_post?id=2", "name" to who, "text" to "Nog eens").contains("\"ok\":false"))

            // The notification's stop action ends the broadcast on the server and the service.
            val stop = shadowOf(n.actions.single().actionIntent).savedIntent
            svc.onStartCommand(stop, 0, 2)
            assertTrue(shadowOf(svc).isStoppedBySelf)
            assertTrue(!CamEngine.isLive())
            waitUntil { synchronized(st) { st.station(2)!!.cam == null } }
        } finally {
            collector.cancel()
            if (CamEngine.isLive()) CamEngine.stopLive()
            setTrack(null); CamEngine.releaseCamera()
            runBlocking { api.logout("all") }
        }
    }

    // ---- helpers

    /** A POST as a viewer's browser would send it (no app cookies). */
    private fun viewer(path: String, vararg f: Pair<String, String>): String {
        val c = URL(TestServer.server.baseUrl + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"; c.doOutput = true
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        c.outputStream.use { o -> o.write(f.joinToString("&") { (k, v) -> k + "=" + URLEncoder.encode(v, "UTF-8") }.toByteArray()) }
        return c.inputStream.use { it.readBytes().decodeToString() }
    }


    private fun camChat(id: Int) = synchronized(st) { st.station(id)!!.camChat.items.toList() }

    private fun waitText(t: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun waitUntil(ms: Long = 20_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun views(v: View): Sequence<View> = sequence {
        yield(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) yieldAll(views(v.getChildAt(i)))
    }

    private fun setTrack(t: VideoTrack?) =
        CamEngine::class.java.getDeclaredField("track").apply { isAccessible = true }.set(CamEngine, t)

    /** CamEngine's snapshot upload (sendSnapshot, internal), called as the frame sink calls it. */
    private fun sendSnap(jpeg: ByteArray) = runBlocking {
        val m = Class.forName("nl.evsator.app.cam.CamEngineSendSnapshotKt")
            .getDeclaredMethod("sendSnapshot", CamEngine::class.java, ByteArray::class.java, Continuation::class.java)
        suspendCoroutineUninterceptedOrReturn<Any?> { m.invoke(null, CamEngine, jpeg, it) }
    }
}

/** WebRTC's camera view without its EGL thread, which needs the absent native library. */
@Implements(SurfaceViewRenderer::class)
class NoEglRenderer : ShadowSurfaceView() {
    @Implementation fun init(ctx: EglBase.Context?, events: RendererCommon.RendererEvents?) {}
}
