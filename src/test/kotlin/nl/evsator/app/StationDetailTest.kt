package nl.evsator.app

import android.app.Application
import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import nl.evsator.app.i18n.L
import nl.evsator.app.ui.StationLookCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.TestServer

/** The station detail page (issue 7), opened as a notification would (open_station) against the stub server. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h2400dp-xxhdpi")
class StationDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = Screen(compose)
    private val srv get() = TestServer.server
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private fun station(id: Int) = synchronized(srv.st) { srv.st.stations.first { it.id == id } }

    @After fun end() = ui.end()

    /**
     * Opens the detail of [id] and waits for its page. The message bar's ticker animates for ever,
     * which keeps Compose from ever being idle, so the bar is switched off on the server unless
     * [msgbar] is wanted (that test moves the clock by hand while the ticker runs).
     */
    private fun detail(id: Int, msgbar: Boolean = false, body: (MainViewModel) -> Unit) {
        val s = station(id); val app = synchronized(srv.st) { s.mbApp.also { if (!msgbar) s.mbApp = false } }
        try {
            ui.launch(launcherIntent { putExtra("open_station", id) }).use { sc ->
                if (msgbar) ui.stopClock()
                ui.waitFor(L.t("🎵 Nummer aanvragen"))
                body(ui.vmOf(sc))
            }
        } finally { synchronized(srv.st) { s.mbApp = app } }
    }
    /** Scrolls the page until [text] is composed and shown. */
    private fun see(text: String) {
        ui.until { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true)) }
        ui.waitFor(text)
    }
    private fun type(label: String, text: String) { ui.waitFor(label); compose.onAllNodesWithText(label)[0].performTextInput(text) }
    private fun started(): Intent { var i: Intent? = null; ui.until { shadowOf(app).nextStartedActivity?.also { i = it } != null }; return i!! }

    @Test fun detailShowsNowPlayingRecentTracksScheduleChartSocialsAndNotice() {
        val s = station(1)
        synchronized(srv.st) { s.socials["instagram"] = "https://instagram.example/evsator"; s.look["notice"] = "Zondag live vanaf de markt" }
        StationLookCache.forget(1)
        try {
            detail(1) {
                val (artist, title) = s.song()!!.split(" - ")
                ui.waitFor(title); ui.waitFor(artist)
                val earlier = s.songAt(System.currentTimeMillis() / 1000 / 180 - 3).replace(" - ", " – ")
                ui.waitFor("Instagram")
                ui.waitFor("Zondag live vanaf de markt")
                see(L.t("NU OP DE RADIO"))         // schedule: show now
                see(L.t("Luisteraars, laatste 24 uur"))
                see(earlier)                       // recent tracks
            }
        } finally { synchronized(srv.st) { s.socials.remove("instagram"); s.look.remove("notice") }; StationLookCache.forget(1) }
    }

    @Test fun externalLinksWebsitePhoneWhatsAppSpotifyAndYouTube() = detail(1) {
        ui.tap(L.t("🌐 Website"))
        assertEquals("https://evsator-fm.example", started().dataString)
        ui.tap(L.t("📞 Bel de studio"))
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:0612345678", it.dataString) }
        ui.tap(L.t("💬 WhatsApp"))
        assertEquals("https://wa.me/31612345678", started().dataString)
        ui.tap(L.t("Zoek")); ui.tap("Spotify")
        assertTrue(started().dataString!!.startsWith("https://open.spotify.com/search/"))
        ui.tap(L.t("Zoek")); ui.tap("YouTube")
        assertTrue(started().dataString!!.startsWith("https://www.youtube.com/results?search_query="))
    }

    @Test fun songThumbUpIsCountedOnTheServer() {
        fun ups() = synchronized(srv.st) { srv.st.thumbs.values.sumOf { m -> m.values.count { it.first > 0 } } }
        val before = ups()
        detail(1) {
            ui.tap("👍")
            ui.until { ups() == before + 1 }
        }
    }




}
