/*
 * Checks three pieces of app data under AppRunner: favourites and saved songs written through one
 * LocalStore must be read back by a new instance, badge counters seeded in SharedPreferences must
 * flip to earned after the app plays and votes, and each API request must carry the chosen
 * language in its accept-language header. The badge test drives the real UI through launchMain and
 * vmOf, while the other two call the data classes directly.
 */
package nl.evsator.app

import android.app.Application
import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import nl.evsator.app.data.Badges
import nl.evsator.app.data.HeardSong
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.TestServer

/** The local store, the badges and the accept-language header. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class DataTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Runs after every test in this class, including those that never start an activity.
     */
    @After fun end() = endService()

    @Test fun favouriteAndSavedSongSurviveANewLocalStore() = runBlocking {
        val id = 9_101
        val song = HeardSong("Nova Lane - Paper Skies", "Nova Lane", "Paper Skies", "EvsaTor FM", 1, null, 1L)
        // The test toggles relative to whatever an earlier run left behind: if 9101 starts as a
        // favourite, the first toggle removes it and the second puts it back, so the final check
        // compares with wasFav.
        val wasFav = id in LocalStore(app).favorites.first()
        LocalStore(app).toggleFavorite(id)
        LocalStore(app).toggleSaved(song)
        // A fresh instance must see the toggles made through the earlier ones, which proves they
        // were stored and not only held in memory.
        val again = LocalStore(app)
        assertEquals(!wasFav, id in again.favorites.first())
        // Filtering on the text ignores songs that other tests may have saved.
        assertEquals(listOf(song), again.saved.first().filter { it.text == song.text })
        // Saving the same song again (any case) takes it out; a second toggle drops the favourite.
        again.toggleSaved(song.copy(text = song.text.uppercase()))
        again.toggleFavorite(id)
        // The uppercase copy removed the song saved in its original case, so the check compares
        // case-insensitively to make sure no version of it is left.
        assertFalse(LocalStore(app).saved.first().any { it.text.equals(song.text, true) })
        assertEquals(wasFav, id in LocalStore(app).favorites.first())
    }

    @Test fun listeningAndVotingEarnBadges() {
        // Nine other stations heard and nine votes so far: the next station and vote earn the badges.
        app.getSharedPreferences("badges", Context.MODE_PRIVATE).edit()
            .putStringSet("stations", (101..109).map { it.toString() }.toSet()).putInt("votes", 9).commit()
        // Reads the seeded preferences. commit() has already written them, so the nine stations
        // and nine votes are what gets loaded.
        Badges.load(app)
        fun badge(key: String) = Badges.state.value.badges.first { it.key == key }
        assertFalse(badge("explorer").earned || badge("voter").earned)
        val st = TestServer.server.st
        // Clearing the stub server's vote record for station 3 lets the vote from the UI count as
        // a new one.
        synchronized(st) { st.stations.first { it.id == 3 }.voted.clear() }
        // Opening a station plays it; its Vote button votes.
        launchMain(launcherIntent { putExtra("open_station", 3) }).use { sc ->
            val vm = vmOf(sc)
            // Idling the main looper on each poll lets posted work update the badges. Station 3 is
            // not among the seeded 101..109, so it is the tenth distinct station.
            compose.waitUntil(30_000) { shadowOf(Looper.getMainLooper()).idle(); badge("explorer").earned }
            compose.waitUntil(20_000) { compose.onAllNodesWithText(L.t("Stem")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText(L.t("Stem")).performClick()
            compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); badge("voter").earned }
            vm.vote(3)   // a repeat vote within a day does not count
            compose.waitUntil(20_000) { compose.onAllNodesWithText("gestemd", substring = true).fetchSemanticsNodes().isNotEmpty() }
            // Nine seeded votes plus the one from the button make 10; the direct repeat vote adds
            // nothing.
            assertEquals(10, badge("voter").have)
        }
    }

    @Test fun requestsCarryTheLanguageAsAcceptLanguage() = runBlocking {
        val api = StreamTopApi.get(app)
        // The private OkHttp client is swapped through reflection so that a network interceptor
        // can be added for this test only.
        val field = StreamTopApi::class.java.getDeclaredField("client").apply { isAccessible = true }
        val client = field.get(api) as OkHttpClient
        // Collects the header value of every request in order, including null when the header is
        // missing.
        val seen = mutableListOf<String?>()
        // Watches what goes on the wire, after the app's own interceptors.
        field.set(api, client.newBuilder().addNetworkInterceptor { ch -> seen += ch.request().header("accept-language"); ch.proceed(ch.request()) }.build())
        val prefs = app.getSharedPreferences("lang", Context.MODE_PRIVATE)
        try {
            for (lang in listOf("nl", "en", "de")) {
                prefs.edit().putString("choice", lang).commit()
                // L.init must rerun after each commit so that the next request uses the newly
                // chosen language.
                L.init(app)
                api.categories()
            }
        } finally {
            // Restoring the original client and clearing the choice keeps the interceptor and
            // language from leaking into later tests.
            field.set(api, client)
            prefs.edit().remove("choice").commit()
            L.init(app)
        }
        // Exactly three entries means each categories() call made a single request on the wire.
        assertEquals(listOf("nl", "en", "de"), seen)
    }
}
