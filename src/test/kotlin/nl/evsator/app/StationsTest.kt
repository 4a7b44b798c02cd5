package nl.evsator.app

import android.app.Application
import android.app.SearchManager
import android.content.Intent
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.ViewModelProvider
import nl.evsator.app.ui.AppLook
import androidx.startup.AppInitializer
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlaybackService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.TestServer

/** Helpers shared by StationsTest and StationDetailTest. */
internal class Screen(val compose: ComposeTestRule) {
    private var svc: PlaybackService? = null

    /**
     * launchMain for one of several tests in a sandbox: drops the statics that still hold the
     * previous test's Application (androidx.startup, the ViewModel factory) and keeps the service
     * so that [end] can close its media session (Media3 allows one session id per process).
     */
    fun launch(intent: Intent = launcherIntent()): ActivityScenario<MainActivity> {
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        svc = bootProviders()
        return ActivityScenario.launch(intent)
    }
    fun end() { svc?.onDestroy() }

    fun vmOf(sc: ActivityScenario<MainActivity>): MainViewModel {
        lateinit var vm: MainViewModel
        sc.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
        return vm
    }
    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /** Waits for [cond], running the main looper; with the clock stopped (see [stopClock]) it moves the clock on too. */
    fun until(ms: Long = 20_000, cond: () -> Boolean) = compose.waitUntil(ms) {
        if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeBy(50)
        ShadowLooper.idleMainLooper()
        cond()
    }
    fun waitFor(text: String, ms: Long = 20_000) = try { until(ms) { shown(text) } } catch (e: Throwable) {
        println("DBG waiting for [$text]"); throw e
    }
    /** The message bar's ticker animates for ever, so Compose would never be idle: move the clock by hand. */
    fun stopClock() { compose.mainClock.autoAdvance = false }
    fun tap(text: String, exact: Boolean = false) {
        waitFor(text); compose.onAllNodesWithText(text, substring = !exact)[0].performClick()
    }
    fun tapIcon(desc: String) {
        until { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(desc)[0].performClick()
    }
}

/** The stations screen (issue 7): list load, refresh and cache; filters, search, sort, grid; song search; voice; surprise; home sections. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h2400dp-xxhdpi")
class StationsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = Screen(compose)
    private val srv get() = TestServer.server
    private fun station(id: Int) = synchronized(srv.st) { srv.st.stations.first { it.id == id } }
    private fun searchFor(q: String) = compose.onAllNodes(hasSetTextAction())[0].run { performTextClearance(); performTextInput(q) }
    /** A JSON value made by the server's own classes (the stub runs outside Robolectric's class loader). */
    private fun srvJson(v: Any): Any = srv.javaClass.classLoader.loadClass("kotlinx.serialization.json.JsonElementKt")
        .getMethod("JsonPrimitive", if (v is Boolean) java.lang.Boolean::class.java else String::class.java).invoke(null, v)
    /** Runs [body] with these app config values on the server, then puts the old ones back. */
    @Suppress("UNCHECKED_CAST")
    private fun withConfig(vararg kv: Pair<String, Any>, body: () -> Unit) {
        val cfg = srv.st.config as MutableMap<String, Any>
        val old = synchronized(srv.st) { cfg.toMap() }
        synchronized(srv.st) { kv.forEach { (k, v) -> cfg[k] = srvJson(v) } }
        try { body() } finally { synchronized(srv.st) { cfg.clear(); cfg.putAll(old) } }
    }
    private fun listed(vm: MainViewModel) = vm.visibleStations.value.map { it.name }

    @After fun end() = ui.end()

    @Test fun listLoadsIsCachedAndRefreshesByItselfAndOnPull() {
        val s5 = station(5); val old = s5.name
        ui.launch().use {
            ui.waitFor(old)
            val cache = File(ApplicationProvider.getApplicationContext<Application>().filesDir, "stations_cache.json")
            ui.until(5_000) { cache.exists() && old in cache.readText() }
            try {
                synchronized(srv.st) { s5.name = "Nachtzender Auto" }
                compose.mainClock.advanceTimeBy(31_000)   // the silent refresh every 30 s
                ui.waitFor("Nachtzender Auto")
                synchronized(srv.st) { s5.name = "Nachtzender Pull" }
                compose.onAllNodes(hasScrollToNodeAction())[0].performTouchInput { swipeDown() }
                ui.waitFor("Nachtzender Pull")
            } finally { synchronized(srv.st) { s5.name = old } }
        }
    }

    @Test fun searchByNameAndFmFrequencyChipsCategorySortAndGrid() = withConfig("view_default" to "grid") {
        ui.launch().use { sc ->
            val vm = ui.vmOf(sc)
            ui.waitFor("Kustgolf")
            searchFor("101,28 FM")   // comma, suffix and ±0.05 MHz find 101.3
            ui.until(5_000) { listed(vm) == listOf("EvsaTor FM") }
            assertTrue(!ui.shown("Polder Radio"))
            searchFor("polder")
            ui.until(5_000) { listed(vm) == listOf("Polder Radio") }
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()

            ui.tap(L.t("● Live"))
            ui.until(5_000) { listed(vm).size == 5 && "Nachtzender" !in listed(vm) }
            ui.tap(L.t("● Live"))
            ui.tap(L.t("♥ Favorieten"))
            ui.until(5_000) { vm.visibleStations.value.all { it.id in vm.favorites.value } }
            ui.tap(L.t("♥ Favorieten"))
            ui.tap("Rock", exact = true)
            ui.until(5_000) { listed(vm) == listOf("Kustgolf") }
            ui.tap("Rock", exact = true)

            vm.setSort(SortMode.LISTENERS)
            ui.until(5_000) { listed(vm).first() == "EvsaTor FM" && listed(vm).last() == "Nachtzender" }
            vm.setSort(SortMode.NAME)
            ui.until(5_000) { listed(vm) == listed(vm).sortedBy { it.lowercase() } && listed(vm).size == 6 }

            // The theme's default (grid) holds only until the user picks list or grid himself.
            ui.until(5_000) { AppLook.defaultGrid }
            val icon = { g: Boolean -> L.t(if (g) "List view" else "Grid view") }
            val grid = vm.settings.value.gridChosen == false || vm.settings.value.gridView
            ui.tapIcon(icon(grid))
            ui.tapIcon(icon(!grid))
            if (grid) ui.tapIcon(icon(true))   // end in the list
            ui.until(5_000) { vm.settings.value.let { it.gridChosen && !it.gridView } }
        }
    }

    @Test fun songSearchShowsWhichStationPlaysAndOpensIt() {
        ui.launch().use {
            ui.waitFor("Kustgolf")
            ui.stopClock()
            searchFor("Paper Skies")
            ui.waitFor(L.t("🎵 Draait nu of net: “{0}”", "Paper Skies"))
            ui.tap("Nova Lane - Paper Skies ·")
            ui.waitFor(L.t("🎵 Nummer aanvragen"))
        }
    }

    @Test fun voiceSearchFromAssistantPlaysTheStationByQuery() {
        val before = srv.listenHits(2)
        val voice = launcherIntent { action = MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH; putExtra(SearchManager.QUERY, "speel polder radio") }
        ui.launch(voice).use {
            ui.waitFor(L.t("🎵 Nummer aanvragen"))
            assertTrue(ui.shown("Polder Radio"))
            ui.until(10_000) { srv.listenHits(2) > before }
        }
    }

    @Test fun surpriseMePlaysALiveStationAndOpensThePlayer() {
        ui.launch().use { sc ->
            val vm = ui.vmOf(sc)
            ui.tap(L.t("Verras me: willekeurig live station"))
            ui.waitFor("🎲 ")
            ui.until(10_000) { vm.player.state.value.stationId != null }
            val id = vm.player.state.value.stationId!!
            assertTrue(station(id).online)
            ui.waitFor(station(id).name)
        }
    }

    @Test fun homeSectionsHeroFeaturedFavouritesRecommendedNoticeAndGzBar() = withConfig("notice_on" to true, "notice" to "Testmededeling") {
            ui.launch().use { sc ->
                val vm = ui.vmOf(sc)
                ui.waitFor(L.t("\uD83D\uDD25 Nu populair"))
                ui.waitFor("Testmededeling")
                assertTrue(ui.shown(L.t("luisteraars")))
                val wasFav = 1 in vm.favorites.value
                if (!wasFav) vm.toggleFavorite(1)
                ui.waitFor(L.t("♥ Jouw favorieten"))
                ui.waitFor(L.t("✨ Aanbevolen voor jou"))   // Stadsradio and De Geheime Zender share pop with EvsaTor FM
                if (!wasFav) vm.toggleFavorite(1)
                ui.tap("Geheime Zender", exact = true)
                ui.waitFor(L.t("📡 Nu {0} luisteraars bij {1} zenders in de lucht", 5, 1))
            }
    }
}
