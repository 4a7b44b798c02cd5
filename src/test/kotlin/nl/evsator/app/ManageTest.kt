/*
 * Drives station management, station signup and the staff screens through Compose semantics under
 * Robolectric, and checks each change against the server state held in st. Each test first
 * records, plants or registers the data it will touch. It then runs the UI flow inside owner, main
 * or staff and waits with until for the stored state to change, rather than for the screen. A
 * finally block deletes or restores that data so later tests start from the same state. pickImage
 * answers the app's pending image request with a generated picture, and toggleAfter finds a switch
 * by walking the semantics tree in order.
 */
package nl.evsator.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.Event
import stubs.Msg
import stubs.TestServer
import java.io.ByteArrayInputStream
import java.net.URL
import java.util.function.Supplier

/** Manage a station (seven tabs), station signup, and the staff's app stats, app look and dashboard. */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h3200dp")
class ManageTest : StudioBase() {

    /**
     * Walks the management tabs of the station with id 2 in one scenario. Every step waits on the
     * station object's own fields, so each step proceeds only once the save has reached the stored
     * state.
     */
    @Test fun manageStationAllSevenTabs() {
        val s = synchronized(st) { st.station(2)!! }
        // The test writes into edit and look in place, so copies are taken here and the finally
        // block puts them back.
        val keep = synchronized(st) { Triple(s.edit.toMap(), s.look.toMap(), s.requestsMode) }
        val bg = synchronized(st) { s.bg to s.bgV }
        // A guestbook message and a pending message-bar message are planted so those two tabs have
        // a row to act on; the held objects are later checked for their reply and status and
        // removed again.
        val gb = synchronized(st) { Msg(st.nextId(), "T4 Gast", "Hallo Polder").also { s.gb += it } }
        val mb = synchronized(st) { Msg(st.nextId(), "T4 Luisteraar", "Graag een plaat", status = "pending").also { s.mb += it } }
        // The broadcast count before the test, so the broadcast step can wait for exactly one
        // more.
        val sent = synchronized(st) { s.broadcasts.size }
        try {
            owner { sc ->
                tap(t("Studio")); tap("Polder Radio"); tapIn("Polder Radio", t("Beheer"))
                // Station and look, with a new logo.
                replace(t("Stream-URL"), "$base/stream/polder.mp3"); replace(t("Plaats (mag leeg)"), "Schagen"); tap(t("Opslaan"))
                until { s.edit["city"] == "Schagen" }
                // The look form has its own Opslaan under the notice field; last = true targets
                // the later of the two matching buttons, and the wait checks look rather than
                // edit.
                replace(t("Mededeling (mag leeg)"), "Kermis in de polder"); tap(t("Opslaan"), last = true)
                until { s.look["notice"] == "Kermis in de polder" }
                // The version is read before picking so the wait needs it to rise. The button text
                // depends on whether a logo is already on.
                val logoV = s.logoV
                tap(t(if (s.logoOn) "Ander logo" else "Logo kiezen")); pickImage(sc); until { s.logoV > logoV }
                // Settings, with a background.
                tap(t("Instellingen")); tap(t("Foto kiezen")); pickImage(sc); until { s.bg != null }
                tap(t("Altijd open")); until { s.requestsMode == "open" }
                // Programming.
                tap(t("Programmering")); tap("+ Toevoegen"); tap(t("Weekend"))
                // The times are typed as bare digits, 930 and 1800, and the check below expects
                // them stored as 09:30 and 18:00.
                type(t("Start"), "930"); type(t("Eind"), "1800"); type(t("Titel"), "Polderpop")   // a number keyboard types no colon
                tap(t("Toevoegen"))
                // Choosing Weekend must store one entry per day: the set of weekdays for the new
                // title must equal exactly 5 and 6, so a missing or extra day fails.
                until { s.schedule.filter { it.title == "Polderpop" && it.start == "09:30" && it.end == "18:00" }.map { it.weekday }.toSet() == setOf(5, 6) }
                // Deejays.
                tap(t("Deejays")); tap(t("+ Deejay toevoegen")); type(t("Naam"), "DJ Polder"); tap("Opslaan")
                until { synchronized(st) { st.djs.any { it.name == "DJ Polder" && it.stationId == 2 } } }
                // Guestbook.
                tap(t("Gastenboek")); tapIn("Hallo Polder", t("Reageren"))
                // Waits on the planted message object's reply field rather than on the screen
                // text.
                type(t("Reactie"), "Dank je!"); tap(t("Versturen")); until { gb.reply == "Dank je!" }
                // Message bar.
                tap(t("💬 Berichtenbalk")); tapIn("Graag een plaat", t("✓ Tonen")); until { mb.status == "visible" }
                // Broadcast message.
                tap(t("📣 Bericht")); type(t("Bericht"), "Vanavond Polderpop!"); tap(t("Verstuur"))
                // Exactly one new broadcast is required, not merely any change.
                until { s.broadcasts.size == sent + 1 }
                // s.sentTo is read after the send, so the confirmation must show the device count
                // as it stands then.
                see(t("✅ Verstuurd naar {0} toestellen.", s.sentTo))
            }
        } finally {
            synchronized(st) {
                // putAll on edit only overwrites keys, while look is cleared first so keys added
                // by the test do not stay behind.
                s.edit.putAll(keep.first); s.look.clear(); s.look.putAll(keep.second); s.requestsMode = keep.third; s.bg = bg.first; s.bgV = bg.second
                // The schedule entries and the deejay are removed by the names the test gave them.
                s.gb.remove(gb); s.mb.remove(mb); s.schedule.removeAll { it.title == "Polderpop" }; st.djs.removeAll { it.name == "DJ Polder" }
            }
        }
    }

    @Test fun stationSignupCreatesAccountAndStation() {
        // The suffix is nanoTime modulo 100000, up to five digits, so reruns avoid a leftover
        // account: for example nanoTime 123456789 gives t4zender56789.
        val name = "t4zender" + System.nanoTime() % 100000
        try {
            main {
                tap(t("Mijn")); tap(t("Account")); tap(t("✨ Nog geen station hier? Meld het gratis aan"))
                type(t("Gebruikersnaam"), name); type(t("E-mailadres"), "$name@example.test")
                type(t("Wachtwoord (minimaal 8 tekens)"), "geheim123"); type(t("Herhaal wachtwoord"), "geheim123")
                type(t("Naam van je station"), "$name FM"); tap("Rock"); type(t("Stream-URL"), "$base/stream/$name.mp3")
                tap(t("Account aanmaken"))
                see(t("Je account is aangemaakt en je station staat erin."))
                // single fails if the username was stored zero times or more than once.
                val user = synchronized(st) { st.users.single { it.username == name } }
                // The Rock chip must be stored as the single lowercase category rock on the
                // station owned by the new user.
                assertEquals(listOf("rock"), synchronized(st) { st.stations.single { it.ownerId == user.id }.cats })
                tap(t("Naar mijn studio")); see("$name FM")
            }
        } finally {
            // Looks the user up by name and deletes the user together with every station it owns.
            // Nothing happens if signup never got that far.
            synchronized(st) { st.users.firstOrNull { it.username == name }?.let { u -> st.users.remove(u); st.stations.removeAll { it.ownerId == u.id } } }
        }
    }

    /**
     * Registers the token t4-token for station 2 through the API before the staff screen opens, so
     * the device list has a favourite to show.
     */
    @Test fun appStatsShowTheUsage() {
        // A phone registers for push with Polder Radio as its favourite, as Push.sync does once it has a token.
        runBlocking { api.pushRegister("t4-token", "2", true, false, false) }
        try { staff {
            tap(t("Studio")); tap(t("Meer")); tap(t("App-gebruik: installaties, downloads en wie wat doet"))
            see(t("📊 App-gebruik")); see(t("Gebruikers per dag"))
            // The number of users is the count of distinct iid values in the tracked events. An
            // event without iid counts as one empty id.
            val users = TestServer.server.trackedEvents().map { it["iid"].orEmpty() }.toSet().size
            // The assertion passes if that number appears as text anywhere on screen.
            assertTrue(compose.onAllNodes(hasText(users.toString())).fetchSemanticsNodes().isNotEmpty())
            // The one registered device must show Polder Radio with a favourite count of 1.
            tap(t("Apparaten & favorieten")); see("Polder Radio"); see(t("{0} fav.", 1))
            // The download link opens in the browser; the download it fetches shows after a reload.
            tap(t("Downloads")); tap("zet in browser")
            // The link button must start an ACTION_VIEW intent whose data is the download address.
            val link = started(Intent.ACTION_VIEW).dataString!!
            assertEquals("$base/app/download", link)
            // Fetching the link reads the whole body, so the download appears in the list once the
            // screen reloads.
            URL(link).openStream().use { it.readBytes() }
            // Of several Vernieuwen icons, the first is tapped; the download row must show the
            // local address 127.0.0.1.
            compose.onAllNodes(hasContentDescription(t("Vernieuwen")))[0].performClick(); see("127.0.0.1"); see("??")   // no known country
        } } finally { synchronized(st) { st.pushRegs.remove("t4-token") } }
    }

    @Test fun appLookChangesTheShell() {
        // Snapshots both config maps, since the test writes the title, the images and the tab
        // choices into them.
        val keep = synchronized(st) { st.config.toMap() to st.configImg.toMap() }
        try {
            staff { sc ->
                tap(t("Studio")); tap(t("Meer")); tap(t("App-uiterlijk: titel, achtergrond, logo en mededeling"))
                // Waits for the stored image map to gain the bg key, and then the logo key.
                tap(t("Foto kiezen")); pickImage(sc); until { "bg" in st.configImg }
                tap(t("Logo kiezen")); pickImage(sc); until { "logo" in st.configImg }
                // The photo goes up as a JPEG made from it; a logo of unknown type goes up as PNG.
                synchronized(st) { assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), st.configImg.getValue("bg").second.take(2)); assertEquals("image/png", st.configImg.getValue("logo").first) }
                // Removing the logo must delete its entry and bring back the Logo kiezen button.
                see(t("Ander logo")); tap(t("Verwijderen"), last = true); until { "logo" !in st.configImg }; see(t("Logo kiezen"))
                replace(t("Titel"), "Polderstudio")
                // Flips the first switch after Hitlijst, which hides that tab, and picks Gids as
                // the start tab; the Ontdek check and the next launch rely on both.
                toggleAfter(t("Hitlijst")); tap(t("Gids"), last = true)
                toggleAfter(t("Mededeling tonen")); replace(t("Mededeling"), "Zomerfeest!")
                // Waits until the text returned by stub("config") contains the new title.
                tap(t("Opslaan")); until { "title=\"Polderstudio\"" in stub("config") }
                // Leaves the staff screen with a back press so the shell itself shows the new
                // title and notice.
                sc.onActivity { a -> a.onBackPressedDispatcher.onBackPressed() }
                tap(t("Ontdek")); see("Polderstudio"); see("Zomerfeest!"); assertEquals(0, count(t("Hitlijst")))
            }
            // The next start opens on the chosen start tab.
            main { see(t("🔔 Herinneringen")) }
        } finally {
            // Clears both maps before refilling them, so nothing the test added survives.
            synchronized(st) { st.config.clear(); st.config.putAll(keep.first); st.configImg.clear(); st.configImg.putAll(keep.second) }
        }
    }

    @Test fun adminDashboardOverviewCrashesAndPush() {
        // The nanoTime suffix makes this crash's first trace line unique, so it forms a group of
        // its own.
        val title = "IllegalStateException: t4 " + System.nanoTime()
        val crash = Event(mapOf("trace" to "$title\n\tat nl.evsator.app.X", "version" to "2.5.2"))
        synchronized(st) { st.crashes += crash }
        // The admin push count before, used both for the wait and for the remaining-today text.
        val pushes = synchronized(st) { st.adminPushes.size }
        // The dashboard numbers crash groups (by first trace line) from 1 in order of arrival.
        fun id() = synchronized(st) { st.crashes.map { it.f["trace"].orEmpty().lineSequence().first().take(120) }.distinct().indexOf(title) + 1 }
        try { staff {
            tap(t("Studio")); tap(t("Meer")); tap(t("Beheer-dashboard: overzicht, crashes en push naar iedereen"))
            see(t("totaal {0}", synchronized(st) { st.users.size }))
            tap(t("Crashes")); tap(title); tap(t("Opgelost"))
            // Marking the crash solved must store its group number in crashDone.
            until { id() in st.crashDone }
            tap(t("📣 Push")); type(t("Bericht (max 220 tekens)"), "Nieuwe versie!")
            tap(t("Verstuur naar alle gebruikers")); tap(t("Ja, versturen"))
            until { st.adminPushes.size == pushes + 1 }
            // With none sent before, 3 - 0 - 1 = 2 remaining pushes must be shown.
            see(t("Vandaag nog {0} keer mogelijk.", 3 - pushes - 1))
            // The send count must equal the number of push registrations.
            see(t("Verzonden naar {0} apparaten.", synchronized(st) { st.pushRegs.size }))
        } } finally { synchronized(st) { st.crashDone.remove(id()); st.crashes.remove(crash) } }
    }

    /**
     * Logs in as the staff account; the third argument is passed as null.
     */
    private fun staff(body: (ActivityScenario<MainActivity>) -> Unit) = login("staff", "staff-pass", null, body)
    private fun replace(label: String, value: String) = field(label).performTextReplacement(value)
    /** Answers the image picker the app just opened with a small picture, as the system picker would. */
    private fun pickImage(sc: ActivityScenario<MainActivity>) {
        // A fresh URI per call keeps a second pick in the same test from reusing an earlier
        // registration.
        val uri = Uri.parse("content://t4.images/" + System.nanoTime() + ".png")
        // The shadow resolver calls the supplier on each open, so every read gets a new stream of
        // the solid picture.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri, Supplier { ByteArrayInputStream(stubs.solid(16, 16, 0x2E7D32)) })
        sc.onActivity { a ->
            // MainActivity's start may have asked for the notification permission first.
            val req = generateSequence { shadowOf(a).nextStartedActivityForResult }.first { it.intent.action != PackageManager.ACTION_REQUEST_PERMISSIONS }
            // Delivers RESULT_OK with the picture's URI as the data, as a picker would.
            shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
    }
    /** Taps the first switch that follows the text [label] on screen. */
    private fun toggleAfter(label: String) {
        // Waits for the label first, so the tree read below already contains it.
        see(label)
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { nodes += n; n.children.forEach(::walk) }
        // The unmerged tree keeps the switch as its own node with its own id, and the walk visits
        // parents before children.
        walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        val at = nodes.indexOfFirst { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
        // first throws if no toggleable node follows the label.
        val sw = nodes.drop(at + 1).first { SemanticsProperties.ToggleableState in it.config }
        // The node is matched by id in the unmerged tree, the same tree the id came from.
        compose.onNode(SemanticsMatcher("node ${sw.id}") { it.id == sw.id }, useUnmergedTree = true).performClick()
    }
}
