package nl.evsator.app

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Vibrator
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVibrator
import stubs.Msg
import stubs.TestServer

/** The station detail page, opened as a notification would (open_station) against the stub server. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h2400dp-xxhdpi")
class StationDetailTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = Screen(compose)
    private val srv get() = TestServer.server
    private val app get() = ApplicationProvider.getApplicationContext<Application>()

    /**
     * Opens the detail of [id] as a notification would and waits for its page, with the clock
     * moved by hand (see Screen.until). The message bar is switched off on the server unless
     * [msgbar] is wanted, to keep its ticker out of the other jobs.
     */
    private fun detail(id: Int, msgbar: Boolean = false, body: (MainViewModel) -> Unit) {
        val s = station(id); val app = synchronized(srv.st) { s.mbApp.also { if (!msgbar) s.mbApp = false } }
        updateLater()   // the update dialog would cover the page's own dialogs
        try {
            launchMain(launcherIntent { putExtra("open_station", id) }).use { sc ->
                ui.stopClock()
                ui.waitFor(L.t("🎵 Nummer aanvragen"))
                body(vmOf(sc))
            }
        } finally { synchronized(srv.st) { s.mbApp = app } }
    }
    /** Scrolls the page until [text] is composed and shown. */
    private fun see(text: String) {
        ui.until { compose.onAllNodes(hasScrollToNodeAction()).fetchSemanticsNodes().isNotEmpty() }
        // Scrolling waits for Compose to be idle, which with the clock stopped it never is: the clock runs meanwhile.
        compose.mainClock.autoAdvance = true
        try { runCatching { compose.onAllNodes(hasScrollToNodeAction())[0].performScrollToNode(hasText(text, substring = true)) } }
        finally { compose.mainClock.autoAdvance = false }
        ui.waitFor(text)
    }
    private fun type(label: String, text: String) { ui.waitFor(label, 60_000); compose.onAllNodesWithText(label)[0].performTextInput(text) }
    /** The next activity started with [action] (MainActivity's permission request may come first). */
    private fun started(action: String = Intent.ACTION_VIEW): Intent {
        var i: Intent? = null
        ui.until { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }?.also { i = it } != null }
        return i!!
    }

    @Test fun detailShowsNowPlayingRecentTracksScheduleChartSocialsAndNotice() {
        val s = station(1)
        // A count recorded two hours ago becomes the chart's peak; a higher one recorded off air doesn't.
        val count = Triple(System.currentTimeMillis() / 1000 - 7200, true, 500)
        val offAir = Triple(System.currentTimeMillis() / 1000 - 10800, false, 900)
        synchronized(srv.st) { s.socials["instagram"] = "https://instagram.example/evsator"; s.look["notice"] = "Zondag live vanaf de markt"; s.seen += count; s.seen += offAir }
        StationLookCache.forget(1)
        try {
            detail(1) {
                val (artist, title) = s.song()!!.split(" - ")
                ui.waitFor(title); ui.waitFor(artist)
                val (eArtist, eTitle) = s.songAt(System.currentTimeMillis() / 1000 / 180 - 3).split(" - ")
                ui.waitFor("Instagram")
                ui.waitFor("Zondag live vanaf de markt")
                see(L.t("NU OP DE RADIO"))         // schedule: show now
                see(L.t("Luisteraars, laatste 24 uur")); ui.waitFor(L.t("Piek {0} · gemiddeld {1} · {2}% online", 500, "", "").substringBefore(" · "))
                see("$eArtist · "); ui.waitFor(eTitle)   // recent tracks: cover, title, "artist · time", copy and share
                ui.tap("Copy line")
                val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
                assertTrue(clip in (0..6L).map { s.songAt(System.currentTimeMillis() / 1000 / 180 - it).replace(" - ", " ") })
            }
        } finally { synchronized(srv.st) { s.socials.remove("instagram"); s.look.remove("notice"); s.seen -= count; s.seen -= offAir }; StationLookCache.forget(1) }
    }

    @Test fun externalLinksWebsitePhoneWhatsAppSpotifyAndYouTube() = detail(1) {
        val (web, phone) = synchronized(srv.st) { station(1).edit.let { it["website_url"] to it["phone_number"]!! } }
        ui.tap(L.t("🌐 Website"))
        assertEquals(web, started().dataString)
        ui.tap(L.t("📞 Bel de studio"))
        assertEquals("tel:" + phone.filter { it.isDigit() }, started(Intent.ACTION_DIAL).dataString)
        ui.tap(L.t("💬 WhatsApp"))   // 06-… becomes 316…
        assertEquals("https://wa.me/31" + phone.filter { it.isDigit() }.drop(1), started().dataString)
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

    @Test fun songRequestFormIsSentToTheStation() {
        val s = station(1); val (before, mode) = synchronized(srv.st) { s.requests.size to s.requestsMode.also { s.requestsMode = "open" } }
        try { detail(1) {
            // Compose's test rule resumes the dialog's form load on an IO thread, and now and then the
            // form never reaches the screen: the user would close the dialog and open it again.
            for (attempt in 1..4) {
                ui.tap(L.t("🎵 Nummer aanvragen"))
                if (runCatching { ui.waitFor(L.t("Welk nummer wens je?"), 10_000) }.isSuccess) break
                ui.tap(L.t("Annuleren"), exact = true); ui.until { !ui.shown(L.t("Annuleren")) }
            }
            type(L.t("Welk nummer wens je?"), "Grey Pier - Saltwater")
            type(L.t("Jouw naam"), "Tessa")
            ui.tap(L.t("Versturen"), exact = true)
            ui.waitFor(L.t("Verzoekje verstuurd! 🎶"))
            assertEquals("Grey Pier - Saltwater", synchronized(srv.st) { s.requests.drop(before).single().song })
        } } finally { synchronized(srv.st) { s.requestsMode = mode } }
    }

    @Test fun stationChatReadPostAndModeratorHidesAndBlocks() {
        val chat = station(1).chat
        detail(1) { vm ->
            runBlocking { vm.api.logout("all") }   // a listener, whatever an earlier test left in the cookie jar
            ui.tap(L.t("💬 Station-chat"))
            ui.waitFor("Goedemorgen!")
            type(L.t("Naam"), "Tester"); type(L.t("Bericht"), "Hallo vanuit de test"); ShadowVibrator.reset()
            compose.onAllNodesWithContentDescription("Versturen")[0].performClick()
            ui.waitFor("Hallo vanuit de test")
            ui.until { shadowOf(app.getSystemService(Vibrator::class.java)).vibrationAttributesFromLastVibration != null }   // the send's tick
            assertTrue(synchronized(srv.st) { chat.items.any { it.name == "Tester" } })

            runBlocking { vm.login("eigenaar", "owner-pass", "424242") }
            try {
                ui.until { compose.onAllNodesWithText(L.t("…")).fetchSemanticsNodes().size >= 2 }
                val more = compose.onAllNodesWithText(L.t("…"))
                more[more.fetchSemanticsNodes().size - 1].performClick()   // the newest: the test's own message
                ui.tap(L.t("block"), exact = true)
                ui.until { !ui.shown("Hallo vanuit de test") }
                assertTrue(synchronized(srv.st) { "tester" in chat.blocked && chat.items.none { it.name == "Tester" } })
            } finally { vm.logout("user"); synchronized(srv.st) { chat.blocked.remove("tester") } }
        }
    }

    @Test fun messageBarShowsMessagesAndPostsWithTheCaptcha() {
        val s = station(1)
        fun newestCap() = synchronized(srv.st) { srv.st.caps.keys.last() }
        val saved = synchronized(srv.st) { Triple(s.mbMode, s.mbApp, s.mb.toList()) }   // other tests manage this bar
        synchronized(srv.st) {
            s.mbMode = "on"; s.mbApp = true; s.mb.clear()
            s.mb += Msg(srv.st.nextId(), "Peter", "Hallo allemaal!"); s.mb += Msg(srv.st.nextId(), "Ans", "Mooi nummer")
        }
        try { detail(1, msgbar = true) {
            ui.waitFor("Hallo allemaal!")           // the ticker
            ui.tap(L.t("Alle ({0})", 2))
            ui.waitFor(L.t("Minder"))               // the list of all messages
            ui.tap(L.t("Schrijf"))
            type(L.t("Naam"), "Tessa"); type(L.t("Bericht"), "Groeten uit de test")
            type("?", "0")   // sums run 2..18: wrong, so the server refuses and a new code comes
            val old = synchronized(srv.st) { srv.st.caps.keys.toSet() }
            ui.tap(L.t("Verstuur"), exact = true)
            ui.waitFor("De controlecode klopt niet.")
            val answer = compose.onAllNodes(hasSetTextAction() and hasText("?"))   // cleared once the new code is in
            ui.until { newestCap() !in old && answer.fetchSemanticsNodes().single().config[SemanticsProperties.EditableText].text.isEmpty() }
            type("?", srv.captchaAnswer(newestCap())!!)
            ui.tap(L.t("Verstuur"), exact = true)
            ui.waitFor(L.t("Bedankt! Je bericht staat er nu in."))
            assertTrue(synchronized(srv.st) { s.mb.any { it.text == "Groeten uit de test" && it.status == "visible" } })
        } } finally { synchronized(srv.st) { s.mbMode = saved.first; s.mbApp = saved.second; s.mb.clear(); s.mb += saved.third } }
    }

    @Test fun shareStationTextAndQrCard() = detail(1) {
        // The top bar's icon buttons carry no label; share and QR are the two at its right end.
        val bar = compose.onAllNodes(hasClickAction() and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button)
            and SemanticsMatcher("no text") { SemanticsProperties.Text !in it.config && it.boundsInRoot.top < 400f })
        val nodes = bar.fetchSemanticsNodes(); val byX = nodes.indices.sortedBy { nodes[it].boundsInRoot.left }
        bar[byX[byX.size - 2]].performClick()
        val text = started(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("/s/" + station(1).slug))
        bar[byX.last()].performClick()
        ui.until { compose.onAllNodesWithContentDescription(L.t("QR-code")).fetchSemanticsNodes().isNotEmpty() }
        ui.tap(L.t("Share"), exact = true)
        val card = started(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", card.type)
        assertTrue(File(app.cacheDir, "share/station-qr.png").length() > 0)
    }
}
