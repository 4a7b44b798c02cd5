/*
 * Drives MainActivity under Robolectric and an empty Compose rule against the shared stub
 * TestServer, checking the startup bootstrap, server-set tabs, the TV rail with remote keys and
 * saver, launch extras and deep links, the mini and full player, and the station list filters.
 * Screen checks go through count and waitText, which read semantics nodes; app-state checks go
 * through until, which idles the main looper between polls. The server's state `st` is read and
 * changed only inside synchronized blocks, and tests that change it put the old values back in
 * finally. endService runs after each test.
 */
package nl.evsator.app

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.serialization.json.Json
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.i18n.L
import nl.evsator.app.ui.TvPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.TestServer

/** The start, tabs and TV rail, intent extras, remote zap and saver, the players. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val server = TestServer.server

    /**
     * JUnit runs this after each test, also when the test fails.
     */
    @After fun end() = endService()

    /**
     * Matches text or content description, so icon-only buttons count too; with sub false only a
     * full match counts, e.g. a label that merely contains "Stemmen" is left out.
     */
    private fun ComposeTestRule.count(t: String, sub: Boolean = true) =
        onAllNodes(hasText(t, substring = sub) or hasContentDescription(t, substring = sub)).fetchSemanticsNodes().size
    /**
     * Unlike until, this does not idle the main looper itself; it only polls the screen for up to
     * 20 seconds.
     */
    private fun ComposeTestRule.waitText(t: String) = waitUntil(20_000) { count(t) > 0 }
    /** Waits for app state (not the screen), letting the main looper run between checks. */
    private fun until(ms: Long = 20_000, cond: () -> Boolean) = compose.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }
    /**
     * Allows 60 seconds, three times until's default, for the station list to arrive.
     */
    private fun waitLoaded(vm: MainViewModel) = until(60_000) { vm.stations.value.all.isNotEmpty() }

    @Test fun startRunsTheBootstrap() {
        // A reminder an hour ahead (epoch seconds plus 3600), stored under key "77" before launch,
        // so the test shows startup loading stored reminders into ShowReminders.ids.
        val reminder = ShowReminders.Reminder(77, 1, "EvsaTor FM", "Ochtendploeg", null, System.currentTimeMillis() / 1000 + 3600)
        // commit writes synchronously, so the entry is in place before the activity starts.
        app.getSharedPreferences("show_reminders", Context.MODE_PRIVATE).edit()
            .putString("77", Json.encodeToString(ShowReminders.Reminder.serializer(), reminder)).commit()
        launchMain().use { sc ->
            val vm = vmOf(sc)
            val nm = app.getSystemService(NotificationManager::class.java)!!
            // Each channel id doubles as the failure message of its assertion.
            listOf("live", "shows", "requests").forEach { assertNotNull(it, nm.getNotificationChannel(it)) }
            assertTrue(77 in ShowReminders.ids.value)
            // A lambda, so the install id is read fresh on each poll rather than once before
            // startup has written it.
            val iid = { app.getSharedPreferences("track", Context.MODE_PRIVATE).getString("iid", null) }
            until(60_000) { vm.stations.value.all.isNotEmpty() && vm.categories.value.isNotEmpty() }
            val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("request-check").get()
            // Exactly one work item under the unique name, and it must be waiting.
            assertEquals(listOf(WorkInfo.State.ENQUEUED), work.map { it.state })
            until { app.getSharedPreferences("extras", Context.MODE_PRIVATE).getString("app_config", null) != null }
            // Filtering by this install's id keeps events left by earlier tests from satisfying
            // the check.
            until { server.trackedEvents().filter { it["iid"] == iid() }.map { it["ev"] }.containsAll(listOf("install", "open")) }
        }
    }

    @Test fun serverConfigSetsStartTabAndHidesTabs() {
        // The stub's JSON classes come from the runner's class loader, not the sandbox's.
        val cfg = @Suppress("UNCHECKED_CAST") (server.st.config as MutableMap<String, Any?>)
        // JsonPrimitive is a top-level Kotlin function, so it lives as a static method on
        // JsonElementKt and is invoked with a null receiver.
        val prim = server.javaClass.classLoader!!.loadClass("kotlinx.serialization.json.JsonElementKt")
        // Keys absent from the config come back as null here, which tells the finally block to
        // remove them rather than restore them.
        val before = synchronized(server.st) { listOf("start_tab", "tab_contest").associateWith { cfg[it] } }
        synchronized(server.st) {
            cfg["start_tab"] = prim.getMethod("JsonPrimitive", String::class.java).invoke(null, "chart")
            // java.lang.Boolean selects the overload that takes a boxed Boolean.
            cfg["tab_contest"] = prim.getMethod("JsonPrimitive", java.lang.Boolean::class.java).invoke(null, false)
        }
        try {
            // The first start fetches and caches the config; the next start opens on its start tab.
            launchMain().use { sc ->
                val vm = vmOf(sc)
                until { vm.appConfig.value.startTab == "chart" }
                // Exact matching: with tab_contest false no node may be labelled exactly
                // "Stemmen".
                compose.waitUntil(5_000) { compose.count(L.t("Stemmen"), false) == 0 }
                compose.waitText(L.t("Mijn"))
            }
            launchMain().use {
                compose.waitText(L.t("🔥 Meest gedraaid"))
                assertEquals(0, compose.count(L.t("Stemmen"), false))
                compose.onNodeWithText(L.t("Gids")).performClick()
                compose.waitText(L.t("🔔 Herinneringen"))
                compose.onNodeWithText(L.t("Mijn")).performClick()
                compose.waitText(L.t("Mijn EvsaTor"))
            }
        } finally {
            // Restores each saved value, or removes the key when it had none, so later tests see
            // the stub's own config.
            synchronized(server.st) { before.forEach { (k, v) -> if (v == null) cfg.remove(k) else cfg[k] = v } }
        }
    }

    @Test fun tvShowsRailZapsWithChannelKeysAndShowsSaver() {
        // Reports the leanback feature, so the app lays out its TV shell with the tab rail.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_LEANBACK, true)
        TvPrefs.setSaver(app, true)
        launchMain().use { sc ->
            val vm = vmOf(sc)
            waitLoaded(vm)
            // The tabs stand in a rail: one column on the left.
            val guide = compose.onNodeWithText(L.t("Gids")).fetchSemanticsNode().boundsInRoot
            val chart = compose.onNodeWithText(L.t("Hitlijst")).fetchSemanticsNode().boundsInRoot
            // The two tabs' left edges may differ by at most one pixel.
            assertEquals(guide.left, chart.left, 1f)
            assertTrue(chart.top > guide.bottom)
            compose.onNodeWithText(L.t("Gids")).performClick()
            compose.waitText(L.t("🔔 Herinneringen"))
            // Each rail tab pops back to the start: Discover after Chart → Mine shows the stations, not Chart.
            compose.onNodeWithText(L.t("Hitlijst")).performClick()
            compose.waitText(L.t("🔥 Meest gedraaid"))
            compose.onNodeWithText(L.t("Mijn")).performClick()
            compose.waitText(L.t("Mijn EvsaTor"))
            compose.onNodeWithText(L.t("Ontdek")).performClick()
            compose.waitUntil(20_000) { compose.count(L.t("Mijn EvsaTor")) == 0 }
            compose.onNode(hasText(L.t("Ontdek")) and isSelected()).assertExists()
            // Chart content must be gone, not merely hidden behind Discover.
            assertEquals(0, compose.count(L.t("🔥 Meest gedraaid")))

            // Only ACTION_DOWN is sent; no matching key-up follows.
            fun key(code: Int) = sc.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code)) }
            key(KeyEvent.KEYCODE_CHANNEL_UP)
            // The first channel-up starts a station while nothing plays.
            val first = vm.player.state.value.stationId
            assertNotNull(first)
            key(KeyEvent.KEYCODE_CHANNEL_UP)
            assertNotEquals(first, vm.player.state.value.stationId)
            key(KeyEvent.KEYCODE_CHANNEL_DOWN)
            // Channel-down after channel-up lands on the first station again, so zapping steps
            // back and forth through one order.
            assertEquals(first, vm.player.state.value.stationId)

            // Two minutes without input: the saver covers the screen with the station's name.
            val name = vm.player.state.value.stationName!!
            compose.waitForIdle()
            // Baseline number of nodes carrying the station name before the saver shows.
            val shown = compose.count(name, false)
            @Suppress("UNCHECKED_CAST") val last = MainViewModel::class.java.getDeclaredField("lastInteraction")
                .apply { isAccessible = true }.get(vm) as kotlinx.coroutines.flow.MutableStateFlow<Long>
            // Moving the last interaction back 130 seconds passes the two-minute idle limit
            // without waiting; the saver adds exactly one node with the name.
            last.value = System.currentTimeMillis() - 130_000
            compose.waitUntil(10_000) { compose.count(name, false) == shown + 1 }
            // A D-pad key counts as input and removes the saver again.
            key(KeyEvent.KEYCODE_DPAD_DOWN)
            compose.waitUntil(10_000) { compose.count(name, false) == shown }
        }
    }

    @Test fun intentExtrasAndDeepLinksOpenTheirScreens() {
        // The name is read under the server lock, as the stub's state is shared.
        val one = synchronized(server.st) { server.st.stations.first { it.id == 1 }.name }
        // Pairs the intent builder with the texts its screen must show.
        fun case(vararg texts: String, extra: Intent.() -> Unit) = extra to texts.toList()
        val chart = L.t("Luisteraars, laatste 24 uur")
        val cases = listOf(
            case(chart, "Kustgolf") { putExtra("open_station", 3) },
            case(L.t("Verzoekjes · {0}", one)) { putExtra("open_requests", 1); putExtra("open_requests_name", one) },
            case(L.t("Live met camera")) { putExtra("open_cam", true) },
            case(L.t("Live met camera")) { data = Uri.parse("evsator://cam") },
            case(L.t("⚙️ Beheer · {0}", one)) { putExtra("nl.evsator.app.OPEN_MSGBAR", 1); putExtra("nl.evsator.app.OPEN_MSGBAR_NAME", one) },
            case(L.t("Fullscreen"), one) { putExtra("nl.evsator.app.OPEN_CAM", 1) },
        )
        // Each case launches its own activity and waits for every one of its texts before closing
        // it.
        for ((extra, texts) in cases) launchMain(launcherIntent(extra)).use { texts.forEach { compose.waitText(it) } }
        // play_station both opens the station's page and starts it playing.
        launchMain(launcherIntent { putExtra("play_station", 4) }).use { sc ->
            compose.waitText(chart)
            compose.waitText("Stadsradio Centrum")
            until { vmOf(sc).player.state.value.stationId == 4 }
        }
    }

    @Test fun miniPlayerOpensFullPlayerWithItsControls() {
        launchMain().use { sc ->
            val vm = vmOf(sc)
            waitLoaded(vm)
            compose.waitUntil(20_000) { compose.onAllNodesWithContentDescription(L.t("Afspelen")).fetchSemanticsNodes().isNotEmpty() }
            compose.onAllNodesWithContentDescription(L.t("Afspelen")).onFirst().performClick()
            val ui = Screen(compose).apply { stopClock() }   // while a station plays its bars animate: the clock moves by hand
            ui.until { vm.player.state.value.stationId != null }
            val first = vm.player.state.value.stationId
            // hasAnyChild looks at direct children only: a clickable node whose own child is the
            // Stop button.
            val mini = hasClickAction() and hasAnyChild(hasContentDescription(L.t("Stop")))
            ui.until { compose.onAllNodes(mini).fetchSemanticsNodes().isNotEmpty() }
            compose.onNode(mini).performClick()
            compose.mainClock.advanceTimeBy(1_000)   // the player screen's entry animation ends

            ui.tapIcon(L.t("Volgende zender"))
            // The next station must differ from the first one and must not be null.
            ui.until { vm.player.state.value.stationId.let { it != null && it != first } }
            ui.tapIcon(L.t("Slaaptimer"))
            ui.tap(L.t("{0} minuten", 30), exact = true)
            ui.until { vm.sleepAt.value != null }
            ui.tapIcon(L.t("Stop"))
            ui.waitFor(L.t("Er speelt nu niets."))
            assertEquals(null, vm.player.state.value.stationId)
            ui.tapIcon(L.t("Terug"))
            // With playback stopped, going back leaves no mini player on screen.
            ui.until { compose.onAllNodes(mini).fetchSemanticsNodes().isEmpty() }
        }
    }

    /** Search, category, live-only and sort over the list loaded from the server. */
    @Test fun visibleStationsFollowSearchCategoryLiveAndSort() {
        launchMain().use { sc ->
            val vm = vmOf(sc)
            waitLoaded(vm)
            // Waits for Compose to go idle, so visibleStations reflects the setters called just
            // before.
            fun shown(): List<nl.evsator.app.data.Station> { compose.waitForIdle(); return vm.visibleStations.value }
            vm.setQuery("utrecht")                      // city
            assertEquals(listOf("EvsaTor FM"), shown().map { it.name })
            vm.setQuery("101,3 FM")                     // FM frequency
            assertEquals(listOf("EvsaTor FM"), shown().map { it.name })
            vm.setQuery("")
            vm.setCategory("dance")
            assertTrue(shown().map { it.name }.containsAll(listOf("EvsaTor FM", "Nachtzender")))
            assertTrue(shown().all { "dance" in it.categories })
            vm.setOnlyLive(true)
            // Live-only keeps only online stations, and Nachtzender must drop out.
            assertTrue(shown().isNotEmpty() && shown().all { it.isOnline } && shown().none { it.name == "Nachtzender" })
            vm.setOnlyLive(false)
            vm.setCategory("dance")                     // the same category again clears it
            vm.setSort(SortMode.NAME)
            val all = shown()
            // With no query, category or live filter left, every loaded station is shown.
            assertEquals(vm.stations.value.all.size, all.size)
            // Name sort ignores case, so "b" comes before "Z".
            assertEquals(all.map { it.name.lowercase() }.sorted(), all.map { it.name.lowercase() })
            vm.setSort(SortMode.LISTENERS)
            // Stations with no listener count sort as 0, at the end of the descending list.
            assertEquals(shown().map { it.listeners ?: 0 }.sortedDescending(), shown().map { it.listeners ?: 0 })
        }
    }
}
