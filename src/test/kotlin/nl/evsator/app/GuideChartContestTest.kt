/*
 * Drives the Gids, Hitlijst and Stemmen tabs of a launched app against the shared stub server and
 * checks what they show against that server's state. Each test runs inside main, which waits for
 * the station list, hands over the MainViewModel and ends the service afterwards. Some tests
 * change server state first: thumbs with chosen ages, or an extra handler that breaks only the
 * guide request. The helpers poll Compose for text and idle the main looper on each check, so that
 * coroutine and posted work can move the UI forward.
 */
package nl.evsator.app

import android.app.AlarmManager
import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import nl.evsator.app.alarm.ShowReminderReceiver
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.i18n.L
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer
import stubs.TestServer

/** Programme guide, show reminders, chart with loved songs, contest voting. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class GuideChartContestTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val st get() = TestServer.server.st

    /**
     * Only station 2 is made a favourite, so the favourites filter is expected to hide EvsaTor FM
     * and keep Polder Radio.
     */
    @Test fun guideShowsDaysFiltersFavouritesAndOpensAStationsSchedule() = main { vm ->
        tab("Gids"); waitText(L.t("Nu op de radio"))
        assertTrue(has(L.t("Vandaag")) || has(L.t("Morgen")))
        assertTrue(has("EvsaTor FM"))
        setFavourites(vm, setOf(2), setOf(1, 3))
        compose.onNodeWithText(L.t("♥ Favorieten")).performClick()
        waitUntil { !has("EvsaTor FM") }
        assertTrue(has("Polder Radio"))
        // Takes the first of station 2's shows that is on screen; first() throws if none of them
        // is shown.
        val show = st.station(2)!!.schedule.first { has(it.title) }.title
        compose.onAllNodesWithText(show).onFirst().performClick()
        waitText(L.t("📅 Programmering"))
        assertTrue(has("Polderochtend") && has("Dijkdagen"))
    }

    @Test fun guideShowsTheErrorAndRetries() {
        // The stub's HttpServer and its private serve method are reached through reflection so
        // that one request type can be faulted while every other request goes to the normal
        // handler.
        val http = StubServer::class.java.getDeclaredField("http").apply { isAccessible = true }.get(TestServer.server) as HttpServer
        val serve = StubServer::class.java.getDeclaredMethod("serve", HttpExchange::class.java).apply { isAccessible = true }
        http.createContext("/app_api") { ex ->
            if (ex.requestURI.rawQuery.orEmpty().contains("a=guide")) {
                // Status 200 with the four-byte body "oops" is returned only for guide requests,
                // so the guide fails to load while stations still load.
                ex.sendResponseHeaders(200, 4); ex.responseBody.use { it.write("oops".toByteArray()) }
            } else serve.invoke(TestServer.server, ex)
        }
        try {
            main { _ ->
                tab("Gids")
                waitText(L.t("Kan de gids niet laden. Controleer je internetverbinding."))
                // The faulting context is removed before the retry, so the second guide request
                // reaches the stub's normal handler and the schedule appears.
                http.removeContext("/app_api")
                compose.onNodeWithText(L.t("Opnieuw proberen")).performClick()
                waitText(L.t("Nu op de radio"))
            }
        } finally { runCatching { http.removeContext("/app_api") } }
    }

    @Test fun reminderBellPlansAnAlarmAndFiltersTheGuide() = main { _ ->
        val app = ApplicationProvider.getApplicationContext<Application>()
        val am = shadowOf(app.getSystemService(AlarmManager::class.java))
        tab("Gids"); waitText(L.t("Nu op de radio"))
        compose.onAllNodesWithContentDescription(L.t("Herinner me")).onFirst().performClick()
        val r = ShowReminders.all(app).single()
        // Keeps only the alarm whose PendingIntent targets ShowReminderReceiver; single() fails if
        // there are none or several.
        val alarm = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.component?.className == ShowReminderReceiver::class.java.name }
        assertEquals(r.id, shadowOf(alarm.operation).savedIntent.getIntExtra("id", 0))
        // For example, startTs 1000 s with LEAD_MIN 10 gives 1,000,000 − 600,000 = 400,000 ms.
        val lead = r.startTs * 1000 - ShowReminders.LEAD_MIN * 60_000L
        // Both the lead time and a trigger exactly 604,800,000 ms (seven days) later are accepted.
        assertTrue(alarm.triggerAtTime == lead || alarm.triggerAtTime == lead + 7 * 86_400_000L)
        compose.onNodeWithText(L.t("🔔 Herinneringen")).performClick()
        waitUntil { !has(L.t("Nu op de radio")) }
        assertTrue(has(r.title))
        compose.onAllNodesWithContentDescription(L.t("Herinner me")).onFirst().performClick()
        // A second tap on the same bell must delete the reminder and cancel the alarm that has the
        // same PendingIntent.
        assertTrue(ShowReminders.all(app).isEmpty() && am.scheduledAlarms.none { it.operation == alarm.operation })
        waitText(L.t("Je hebt nog geen herinneringen gezet. Tik op 🔔 bij een programma."))
    }

    @Test fun chartAndLovedSongsFollowTheDayRange() {
        val now = System.currentTimeMillis() / 1000
        synchronized(st) {
            // Weekliedje is thumbed two days ago and Maandliedje twenty days ago, so the week
            // range shows only the first and the month range shows both.
            st.thumbs["Testband - Weekliedje"] = mutableMapOf("t3a" to Triple(1, now - 2 * 86400, 1))
            st.thumbs["Testband - Maandliedje"] = mutableMapOf("t3b" to Triple(1, now - 20 * 86400, 2))
        }
        main { _ ->
            tab("Hitlijst"); waitText("Paper Skies")
            assertTrue(has("Week 12"))
            compose.onNodeWithText(L.t("👍 Geliefd")).performClick()
            waitText("Weekliedje")
            assertFalse(has("Maandliedje"))
            compose.onNodeWithText(L.t("Deze maand")).performClick()
            waitText("Maandliedje")
            assertTrue(has("Weekliedje"))
        }
    }


    /** Standings and winner come from the server; a vote counts there and locks that station's button. */
    @Test fun contestVoteCountsOnTheServerAndLocks() = main { vm ->
        tab("Stemmen"); waitText(L.t("Tussenstand"))
        // The standings are captured before the vote so the count can be compared afterwards; last
        // is the final entry in the server's order.
        val before = vm.contest.value.data!!
        assertTrue(has(before.winner!!.name))
        val last = before.standings.last()
        // Matches the vote button whose parent contains the last station's name, so the click goes
        // to that row and not to the first vote button.
        val vote = hasText(L.t("👍 Stem")) and hasParent(hasText(last.name, substring = true))
        compose.onNode(vote).performClick()
        waitUntil { last.id in vm.voteLocks.value }
        waitUntil { compose.onAllNodes(vote).fetchSemanticsNodes().isEmpty() }   // the button shows the wait instead
        // Forces a reload so the vote count comes from the server rather than from cached data.
        vm.loadContest(true)
        waitUntil { vm.contest.value.data!!.standings.first { it.id == last.id }.votes == last.votes + 1 }
        val after = vm.contest.value.data!!.standings
        // The server's standings must come back sorted by votes, highest first.
        assertEquals(after.sortedByDescending { it.votes }.map { it.votes }, after.map { it.votes })
    }

    // ---- helpers
    /** Starts the app as the launcher does; the PlaybackService is destroyed afterwards so that the next
     *  test's service can open its media session (Media3 keeps session ids per process). */
    private fun main(body: (MainViewModel) -> Unit) {
        try {
            launchMain().use { sc ->
                compose.waitUntil(30_000) { has("EvsaTor FM") }
                body(vmOf(sc))
            }
        } finally { endService() }
    }
    private fun tab(dutch: String) = compose.onNodeWithText(L.t(dutch)).performClick()
    private fun has(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = compose.waitUntil(20_000) { has(t) }
    /**
     * Idles the main looper on each poll so the view model's posted updates become visible.
     */
    private fun waitUntil(c: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); c() }
    private fun setFavourites(vm: MainViewModel, on: Set<Int>, off: Set<Int>) {
        (on.filter { it !in vm.favorites.value } + off.filter { it in vm.favorites.value }).forEach { vm.toggleFavorite(it) }
        waitUntil { vm.favorites.value.containsAll(on) && vm.favorites.value.none { it in off } }
    }
}
