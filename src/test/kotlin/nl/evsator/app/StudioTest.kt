/*
 * Robolectric UI tests of the studio side of the app, run against the in-process stub server,
 * whose live state `st` the tests read and change under its lock and restore in finally blocks.
 * Each test goes through StudioBase: setup logs every session out and registers DialogLayoutPump,
 * `owner` or `login` signs in through the API before the activity starts, and `main` waits for the
 * station list before the test body runs. All waiting goes through `until`, which runs the main
 * looper and lays out pending dialog views on each poll, and reports what was on screen when it
 * times out.
 */
package nl.evsator.app

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.IdlingResource
import kotlinx.coroutines.runBlocking
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.SongReq
import stubs.TestServer
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId

/** Studio: logins, the studio hub, studio pages, go live, requests, stats, camera, share. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h3200dp")
class StudioTest : StudioBase() {

    /**
     * The first tap on Inloggen sends only the name and password, so the stub asks for the
     * authenticator code; the second tap sends the code too. `last = true` taps the last node
     * showing that text.
     */
    @Test fun ownerLogsInWith2faStaysLoggedInAndLogsOut() {
        main {
            tap(t("Mijn")); tap(t("Account")); tap(t("Stationseigenaar"))
            type(t("Gebruikersnaam of e-mail"), "eigenaar"); type(t("Wachtwoord"), "owner-pass")
            tap(t("Inloggen"), last = true)
            see("Vul de code uit je authenticator-app in.")
            type(t("Code uit je authenticator-app"), "424242"); tap(t("Inloggen"), last = true)
            see(t("Studio"))
        }
        // A new start refreshes the account from the kept session cookie.
        main {
            // This second launch shows Studio without a new login, so the session from the first
            // scenario must still hold; logging out must then remove every stub session of user 1.
            tap(t("Studio")); tap(t("Meer")); tap(t("Uitloggen als klant"))
            gone(t("Studio"))
            assertTrue(synchronized(st) { st.sessions.values.none { it.userId == 1 } })
        }
    }

    @Test fun djLogsInSeesHisStationAndLogsOut() = main {
        // The DJ tokens that exist beforehand are noted, so the set difference after login is
        // exactly what this login created: one token, which logout must remove again.
        val old = synchronized(st) { st.djTokens.keys.toSet() }
        tap(t("Mijn")); tap(t("Account")); tap(t("Deejay"))
        type(t("Inlognaam"), "djmike"); type(t("Wachtwoord"), "dj-pass"); tap(t("Inloggen"), last = true)
        tap(t("Studio"))
        see(t("Studio van {0}", "DJ Mike"))
        // The expected inbox label is counted from the stub's own "new" requests, so it stays
        // right whatever requests other tests left on station 1.
        val open = synchronized(st) { st.station(1)!!.requests.count { it.status == "new" } }
        see(t("Verzoekjes ({0})", open))
        val mine = synchronized(st) { st.djTokens.keys - old }
        assertEquals(1, mine.size)
        tap(t("Meer")); tap(t("Uitloggen als deejay"))
        gone(t("Studio"))
        assertFalse(synchronized(st) { mine.single() in st.djTokens })
    }

    /**
     * The listener tile sums only the online stations of owner 1, and the station tile reads
     * online/total, e.g. 2 of 3 online gives "2/3". The app-usage entry must not appear for this
     * account.
     */
    @Test fun hubShowsOwnStationsSumsTilesAndMenu() = owner {
        tap(t("Studio"))
        see("eigenaar"); see(t("Klant"))
        val own = synchronized(st) { st.stations.filter { it.ownerId == 1 } }
        see(own.sumOf { if (it.online) it.listeners else 0 }.toString())
        see("${own.count { it.online }}/${own.size}")
        own.forEach { see(it.name) }
        listOf(t("Ga live"), t("Cijfers"), t("Meer")).forEach(::see)
        tap(t("Meer"))
        own.forEach { see(t("Beheer: {0}", it.name)) }
        see(t("Volledig dashboard")); see(t("Uitloggen als klant"))
        assertEquals(0, count(t("App-gebruik: installaties, downloads en wie wat doet")))
    }

    /**
     * Waits until a WebView is in the activity's view tree, then checks its URL and that the
     * CookieManager holds the API's EVSESS cookie for the http or https form of base. Links on
     * base stay in the view (false), while other hosts go out through an ACTION_VIEW intent
     * (true).
     */
    @Test fun studioPageGetsTheSessionCookieAndSendsOtherHostsOut() = owner { sc ->
        tap(t("Studio")); tap(t("Meer")); tap(t("Volledig dashboard"))
        var found: WebView? = null
        until { sc.onActivity { a -> found = findView(a.window.decorView, WebView::class.java) }; found != null }
        val web = found!!
        assertEquals("$base/dashboard", shadowOf(web).lastLoadedUrl)
        val sess = api.cookiesForSite().first { it.name == "EVSESS" }.value
        val cookies = listOf(base, base.replace("http:", "https:")).mapNotNull { CookieManager.getInstance().getCookie(it) }
        assertTrue(cookies.toString(), cookies.any { "EVSESS=$sess" in it })
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("$base/manage/edit?id=1")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://elsewhere.example/page")))
        assertEquals("https://elsewhere.example/page", started(Intent.ACTION_VIEW).dataString)
    }

    /**
     * The SESSION extra marks a Custom Tabs intent. The handoff token in the URL must map, in the
     * stub, to the encoder page of station 1.
     */
    @Test fun goLiveHandsTheSessionToChrome() = owner {
        tap(t("Studio")); tap("EvsaTor FM"); tapIn("EvsaTor FM", t("Uitzenden"))
        val sent = started(Intent.ACTION_VIEW)
        val url = sent.dataString!!
        assertTrue(url, url.startsWith("$base/app_handoff?t="))
        assertTrue(sent.hasExtra("android.support.customtabs.extra.SESSION"))
        assertEquals("/manage/encoder?id=1", synchronized(st) { st.handoffs[Uri.parse(url).getQueryParameter("t")]?.second })
    }

    /**
     * Three fresh requests with ids from nextId give the test rows it knows; `before` keeps the
     * old list so finally can put it back.
     */
    @Test fun requestInboxMarksDeletesAndClears() {
        val s1 = synchronized(st) { st.station(1)!! }
        val before = synchronized(st) { s1.requests.toList() }
        val (a, b, c) = synchronized(st) { listOf("T4 Song A", "T4 Song B", "T4 Song C").map { SongReq(st.nextId(), it, "T4", "").also { r -> s1.requests += r } } }
        try {
            owner {
                tap(t("Studio")); tap(t("Verzoekjes ({0})", synchronized(st) { s1.requests.count { it.status == "new" } }))
                see(a.song); see(b.song)
                // Each tap is checked against the request's status in the stub. `until` polls
                // because the app makes the change asynchronously.
                tapIn(a.song, t("✓ Gedraaid")); until { a.status == "played" }
                tapIn(b.song, t("Overslaan")); until { b.status == "rejected" }
                // Tabs are found by prefix because their label carries a count, such as "Gedraaid
                // (1)".
                tapStart(t("Gedraaid") + " ("); see(a.song)
                tapIn(a.song, t("Weghalen")); until { synchronized(st) { a !in s1.requests } }
                tapStart(t("Overgeslagen") + " ("); see(b.song)
                // Clearing takes two taps: the first only swaps in the confirm label, the second
                // deletes. Only "new" requests may remain, so c is still on the list.
                tap(t("🗑 Gedraaid en overgeslagen leegmaken")); tap(t("Zeker? Tik nog eens: gedraaid én overgeslagen worden gewist"))
                until { synchronized(st) { s1.requests.none { it.status != "new" } } }
                tapStart(t("Op de lijst") + " ("); see(c.song)
            }
        } finally {
            // Removes the three test requests by identity and adds back every earlier request that
            // the clear step wiped.
            synchronized(st) { s1.requests.removeAll { it === a || it === b || it === c }; before.filter { it !in s1.requests }.forEach { s1.requests += it } }
        }
    }

    @Test fun ownerStatsShowTheStationsFigures() {
        // A count recorded 8 days ago at 07:00, in De Ochtendploeg (06:00–10:00), is that show's peak of the last 4 weeks.
        val count = Triple(LocalDate.now().minusDays(8).atTime(7, 0).atZone(ZoneId.systemDefault()).toEpochSecond(), true, 321)
        // The triple's fields are an epoch second, a flag and a count of 321. It goes into station
        // 1's seen history, and finally takes it out again so later tests see the old history.
        val s1 = synchronized(st) { st.station(1)!!.also { it.seen += count } }
        try { owner {
            // Every count the stub reported for the station so far was taken while it was online.
            tap(t("Studio")); tap("EvsaTor FM"); see("100%"); tapIn("EvsaTor FM", t("Cijfers"))
            see(t("📊 Cijfers · {0}", "EvsaTor FM"))
            // The last 7 days must show a peak equal to the station's current listeners, and there
            // must also be a peak shown as a dash.
            see(t("Laatste 7 dagen")); see(t("Piek") + " " + s1.listeners); see(t("Piek") + " –")
            // Scrolls the list until the show line with peak 321 exists, then expects the show's
            // name near it.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t(" · piek {0}", 321), substring = true)); see("De Ochtendploeg")
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t("🗺️ Waar luisteren ze?")))
            see(t("Nog geen locaties bekend voor deze periode."))
        } } finally { synchronized(st) { s1.seen -= count } }
    }

    @Test fun enableCameraForAStream() {
        // camOn is forced off first so the dialog offers "Zet aan", and finally switches it off
        // again.
        val s2 = synchronized(st) { st.station(2)!!.also { it.camOn = false } }
        try {
            owner {
                tap(t("Studio")); tap("Polder Radio"); tapIn("Polder Radio", t("Live met camera"))
                see(t("Waar ga je live? (meerdere kan)"))
                // Picks the "Zet aan" button inside the Polder Radio entry, since the dialog can
                // list several targets.
                compose.onNode(hasText(t("Zet aan")) and hasAnyAncestor(hasText("Polder Radio", substring = true))).performClick()
                until { s2.camOn }
                see(t("Studiocam staat aan"))
            }
        } finally { synchronized(st) { s2.camOn = false } }
    }

    @Test fun shareTheStreamLink() = owner {
        tap(t("Studio")); tap("EvsaTor FM"); tapIn("EvsaTor FM", t("Deel de link"))
        // The chooser wraps the real ACTION_SEND intent, and its text must contain the station's
        // short link.
        @Suppress("DEPRECATION") val send = started(Intent.ACTION_CHOOSER).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("$base/s/evsator-fm"))
    }

}

/** What the studio and manage tests share: the app's start, logins through the API, and taps. */
abstract class StudioBase {
    /**
     * An empty rule: tests start the activity themselves through launchMain.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * The stub's live state; every read or change of it here synchronizes on this object.
     */
    val st get() = TestServer.server.st
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val api get() = StreamTopApi.get(app)
    val base get() = api.baseUrl

    /**
     * Each test starts with no session, whatever the previous test left, and with the dialog
     * layout pump active.
     */
    @Before fun studioSetUp() {
        updateLater()
        IdlingRegistry.getInstance().register(DialogLayoutPump)
        runBlocking { api.logout("all") }
    }
    /** A JSON-typed field of the stub's state as text. Read by reflection: the test must not link the stub's
     *  kotlinx.serialization classes (loaded outside Robolectric's sandbox) or the app's own fail to load. */
    fun stub(field: String): String = st.javaClass.getMethod("get" + field.replaceFirstChar(Char::uppercase)).invoke(st).toString()
    /**
     * Undoes setup, so no session or idling resource leaks into the next test class.
     */
    @After fun studioTearDown() {
        IdlingRegistry.getInstance().unregister(DialogLayoutPump)
        runBlocking { api.logout("all") }
    }

    /** Starts the app as the launcher does and waits for the station list. */
    fun main(body: (ActivityScenario<MainActivity>) -> Unit) = launchMain().use { sc -> see("EvsaTor FM"); body(sc) }
    fun owner(body: (ActivityScenario<MainActivity>) -> Unit) = login("eigenaar", "owner-pass", "424242", body)
    /**
     * Logs in through the API, not the UI, before launching, so the app starts with the session;
     * it fails at once if the login is refused.
     */
    fun login(user: String, pass: String, code: String?, body: (ActivityScenario<MainActivity>) -> Unit) {
        assertTrue(runBlocking { api.login(user, pass, code, false) }.ok)
        main(body)
    }

    fun t(s: String, vararg a: Any?) = L.t(s, *a)
    /**
     * Every poll first runs 100 ms of main looper time and pumps dialog layouts. A timeout becomes
     * an AssertionError listing all visible texts.
     */
    fun until(ms: Long = 20_000, c: () -> Boolean) = try { compose.waitUntil(ms) { idle(); c() } }
        catch (e: androidx.compose.ui.test.ComposeTimeoutException) { throw AssertionError("timed out; on screen: " + texts(), e) }
    fun count(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    fun see(text: String) = try { until { count(text) > 0 } } catch (e: AssertionError) { throw AssertionError("'$text' not seen", e) }
    fun gone(text: String) = until { count(text) == 0 }
    /**
     * Walks the unmerged tree from every root, because each dialog is its own root, and collects
     * every Text value.
     */
    fun texts(): List<String> {
        fun walk(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::walk)
        return compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::walk)
    }
    /** Taps the first (or [last]) node showing exactly [text] (else containing it), scrolled into view if it can be. */
    fun tap(text: String, last: Boolean = false) {
        see(text)
        // Exact matches win, and a substring match is used only when there is none. So "Studio"
        // taps the exact tab and not "Studio van DJ Mike".
        val all = compose.onAllNodesWithText(text).takeIf { it.fetchSemanticsNodes().isNotEmpty() } ?: compose.onAllNodesWithText(text, substring = true)
        // A failed scroll is ignored, since not every node sits in a scrollable container.
        all[if (last) all.fetchSemanticsNodes().size - 1 else 0].apply { runCatching { performScrollTo() } }.performClick()
    }
    /** Taps the node whose text starts with [prefix]. */
    fun tapStart(prefix: String) {
        // Matches on any entry of the node's Text list, because a node can carry several texts.
        val m = SemanticsMatcher("text starts with $prefix") { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text.startsWith(prefix) } }
        until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(m)[0].performClick()
    }
    /** Taps [button] inside the card (the node) that directly holds the text [card]; again if a reload
     *  replaced the node between finding and tapping it. */
    fun tapIn(card: String, button: String) {
        // The button must have an ancestor with a direct child whose text contains the card text.
        val m = hasText(button) and hasAnyAncestor(hasAnyChild(hasText(card, substring = true)))
        // Repeats the whole find, scroll and click until it runs without throwing.
        until { runCatching { compose.onAllNodes(m)[0].apply { runCatching { performScrollTo() } }.performClick() }.isSuccess }
    }
    /** The next activity the app started with [action], skipping others (such as permission requests). */
    fun started(action: String): Intent {
        var hit: Intent? = null
        // Drains the started activities in order. Non-matching ones are consumed and dropped, so a
        // later call cannot see them.
        until { generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.action == action }?.let { hit = it }; hit != null }
        return hit!!
    }
    /** The text field labelled [label], once it is on screen. */
    fun field(label: String) = (hasSetTextAction() and hasText(label, substring = true)).let { m ->
        until { compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }; compose.onNode(m) }
    fun type(label: String, value: String) = field(label).performTextInput(value)
    /**
     * Depth-first search of the view tree that returns the first view of class c.
     */
    fun <V : View> findView(v: View, c: Class<V>): V? = if (c.isInstance(v)) c.cast(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(g.getChildAt(it), c) } }
    /**
     * Calls isIdleNow only for its side effect of laying out pending dialog views.
     */
    fun idle() { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); DialogLayoutPump.isIdleNow() }
}

/**
 * Robolectric never runs the traversal that a dialog window's Compose view waits for after an
 * invalidate, so with a dialog open Compose stays "pending measure/layout" and never gets idle.
 * Espresso polls this resource while Compose waits for idle; it lays such views out then.
 */
internal object DialogLayoutPump : IdlingResource {
    override fun getName() = "dialog-layout-pump"
    override fun registerIdleTransitionCallback(cb: IdlingResource.ResourceCallback?) {}
    override fun isIdleNow(): Boolean {
        // WindowManagerGlobal is reached by reflection, through its private mViews list of window
        // root views.
        val wmg = Class.forName("android.view.WindowManagerGlobal")
        @Suppress("UNCHECKED_CAST")
        val roots = wmg.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg.getMethod("getInstance").invoke(null)) as List<View>
        fun walk(v: View) {
            // Lays out only views that report pending work and does not descend into them. Other
            // views are searched through their children.
            if (v is ViewRootForTest) { if (v.hasPendingMeasureOrLayout) v.measureAndLayoutForTest() }
            else if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        // Walks a copy of the list, so a window added or removed during a layout does not disturb
        // the loop.
        roots.toList().forEach(::walk)
        // Always reports idle, so Espresso never waits on this resource; its layout work is the
        // only effect.
        return true
    }
}
