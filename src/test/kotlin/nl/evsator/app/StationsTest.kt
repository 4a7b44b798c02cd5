package nl.evsator.app

import android.app.Application
import android.app.SearchManager
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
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
import nl.evsator.app.ui.AppLook
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.concurrent.TimeUnit
import nl.evsator.app.i18n.L
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import stubs.TestServer

/** Helpers shared by StationsTest and StationDetailTest. */
/** The stub server's station [id] (its live state, which tests may change under its lock). */
internal fun station(id: Int) = TestServer.server.st.let { st -> synchronized(st) { st.stations.first { it.id == id } } }

internal class Screen(val compose: ComposeTestRule) {
    fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for [cond], running the main looper. With the clock stopped (see [stopClock]) it moves
     * the clock on itself, frame by frame while a window (a new dialog) still waits for its layout:
     * Compose's own wait for idle does not move Robolectric's clock and would wait for ever.
     */
    fun until(ms: Long = 20_000, cond: () -> Boolean) = compose.waitUntil(ms) {
        if (!compose.mainClock.autoAdvance) {
            var n = 0
            do { compose.mainClock.advanceTimeBy(16); ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS) } while (layoutPending() && n++ < 100)
        } else ShadowLooper.idleMainLooper()
        cond()
    }
    private fun layoutPending(): Boolean {
        @Suppress("UNCHECKED_CAST") val roots = WindowManagerGlobal::class.java.getDeclaredField("mViews")
            .apply { isAccessible = true }.get(WindowManagerGlobal.getInstance()) as List<View>
        fun pending(v: View): Boolean = (v is ViewRootForTest && v.hasPendingMeasureOrLayout) ||
            (v is ViewGroup && (0 until v.childCount).any { pending(v.getChildAt(it)) })
        return roots.any(::pending)
    }
    fun waitFor(text: String, ms: Long = 20_000) = try { until(ms) { shown(text) } } catch (e: Throwable) {
        println("Waiting for [$text]"); throw e
    }
    /** For a page whose message bar ticker animates for ever, or with dialogs: [until] moves the clock by hand. */
    fun stopClock() { compose.mainClock.autoAdvance = false }
    fun tap(text: String, exact: Boolean = false) {
        waitFor(text); compose.onAllNodesWithText(text, substring = !exact)[0].performClick()
    }
    fun tapIcon(desc: String) {
        until { compose.onAllNodesWithContentDescription(desc).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithContentDescription(desc)[0].performClick()
    }
}

/** The stations screen: list load, refresh and cache; filters, search, sort, grid; song search; voice; surprise; home sections. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h2400dp-xxhdpi")
class StationsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ui = Screen(compose)
    private val srv get() = TestServer.server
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

    @Test fun listLoadsIsCachedAndRefreshesByItselfAndOnPull() {
        val s5 = station(5); val old = s5.name
        launchMain().use {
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
        launchMain().use { sc ->
            val vm = vmOf(sc)
            val all = synchronized(srv.st) { srv.st.stations.toList() }
            ui.waitFor(station(3).name)
            searchFor("101,28 FM")   // comma, suffix and ±0.05 MHz find EvsaTor FM's 101.3
            ui.until(5_000) { listed(vm) == listOf(station(1).name) }
            assertTrue(!ui.shown(station(2).name))
            searchFor("polder")
            ui.until(5_000) { listed(vm) == listOf(station(2).name) }
            compose.onAllNodes(hasSetTextAction())[0].performTextClearance()

            ui.tap(L.t("● Live"))
            ui.until(5_000) { listed(vm).toSet() == all.filter { it.online }.map { it.name }.toSet() }
            ui.tap(L.t("● Live"))
            ui.tap(L.t("♥ Favorieten"))
            ui.until(5_000) { vm.visibleStations.value.all { it.id in vm.favorites.value } }
            ui.tap(L.t("♥ Favorieten"))
            ui.tap("Rock", exact = true)
            ui.until(5_000) { listed(vm).toSet() == all.filter { "rock" in it.cats }.map { it.name }.toSet() }
            ui.tap("Rock", exact = true)   // now the category button above, with the label: it opens its menu
            assertEquals("rock", vm.filters.value.category)
            ui.tap(L.t("Alle categorieën"))
            ui.until(5_000) { vm.filters.value.category == null }

            // Nothing in the app calls setSort (it stays MIX); the modes still have to order the list.
            vm.setSort(SortMode.LISTENERS)
            ui.until(5_000) { listed(vm).size == all.size && vm.visibleStations.value.zipWithNext().all { (a, b) -> (a.listeners ?: 0) >= (b.listeners ?: 0) } }
            vm.setSort(SortMode.NAME)
            ui.until(5_000) { listed(vm).size == all.size && listed(vm) == listed(vm).sortedBy { it.lowercase() } }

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
        launchMain().use {
            ui.waitFor(station(3).name)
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
        launchMain(voice).use {
            ui.waitFor(L.t("🎵 Nummer aanvragen"))   // its detail page
            assertTrue(ui.shown(station(2).name))
            ui.until(10_000) { srv.listenHits(2) > before }
        }
    }

    @Test fun surpriseMePlaysALiveStationAndOpensThePlayer() {
        launchMain().use { sc ->
            val vm = vmOf(sc)
            ui.tap(L.t("Verras me: willekeurig live station"))
            ui.stopClock()   // while the station plays its bars animate: the clock moves by hand
            ui.waitFor("🎲 ")
            ui.until(10_000) { vm.player.state.value.stationId != null }
            assertTrue(station(vm.player.state.value.stationId!!).online)
            ui.until { compose.onAllNodesWithContentDescription(L.t("Slaaptimer")).fetchSemanticsNodes().isNotEmpty() }   // the player
        }
    }

    @Test fun homeSectionsHeroFeaturedFavouritesRecommendedNoticeAndGzBar() = withConfig("notice_on" to true, "notice" to "Testmededeling") {
            launchMain().use { sc ->
                val vm = vmOf(sc)
                ui.waitFor(L.t("\uD83D\uDD25 Nu populair"))
                ui.waitFor("Testmededeling")
                assertTrue(ui.shown(L.t("luisteraars")))
                val wasFav = 1 in vm.favorites.value
                if (!wasFav) vm.toggleFavorite(1)
                ui.waitFor(L.t("♥ Jouw favorieten"))
                ui.waitFor(L.t("✨ Aanbevolen voor jou"))   // stations 4 and 6 share pop with station 1
                if (!wasFav) vm.toggleFavorite(1)
                ui.tap("Geheime Zender", exact = true)
                val gz = synchronized(srv.st) { srv.st.stations.filter { "geheimezender" in it.cats && it.online } }
                ui.waitFor(L.t("📡 Nu {0} luisteraars bij {1} zenders in de lucht", gz.sumOf { it.listeners }, gz.size))
            }
    }
}
