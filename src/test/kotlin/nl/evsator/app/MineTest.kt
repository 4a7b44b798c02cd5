/*
 * Tests the Mijn tab and related listener features by launching MainActivity under Robolectric
 * with an empty Compose rule. It reads results from MainViewModel, from app singletons such as
 * ListenerAccount, Badges and Extras, from AlarmManager's shadow and from the test server's state.
 * Every test runs inside main, which launches the app, waits for EvsaTor FM, passes the view model
 * on, and afterwards logs the listener out and ends the service. Most waits go through waitUntil,
 * which idles the main looper. Dialog flows use inDialog with the Compose clock stopped, reading
 * dialogNodes and stepping time with pumpUntil. clickAfter and texts walk every window's semantics
 * tree in order to find controls that sit after a label.
 */
package nl.evsator.app

import android.app.AlarmManager
import android.app.Application
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.text.format.Formatter
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import androidx.core.view.children
import java.security.Permission
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.runBlocking
import nl.evsator.app.alarm.AlarmReceiver
import nl.evsator.app.alarm.AlarmScheduler
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.Badges
import nl.evsator.app.data.Extras
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.i18n.L
import nl.evsator.app.push.Push
import nl.evsator.app.ui.Accents
import nl.evsator.app.ui.Haptics
import nl.evsator.app.ui.TvPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.Listener
import stubs.TestServer

/** The "Mijn" tab (favourites, recent, history, listener account, badges,
 *  settings, language, wake-up alarm). */
@RunWith(AppRunner::class)
@Config(qualifiers = "w411dp-h3200dp")
class MineTest {
    /**
     * The empty rule starts no activity; main launches MainActivity itself and the rule only finds
     * its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Both are getters, so each use reads the current application and server state.
     */
    private val st get() = TestServer.server.st

    @Test fun favouriteHeartShowsInMineAndSyncsTheListenerAccount() = main { vm ->
        val email = "t3-fav@example.test"
        // Logs in through ListenerAccount before any tap, so the favourite change is synced to the
        // server copy.
        login(email)
        // Clears station 2 first so the heart tap below adds it rather than removing it.
        setFavourite(vm, 2, false)
        // hasParent narrows the heart to the row whose text contains Polder Radio; onFirst takes
        // the first if several rows match.
        compose.onAllNodes(hasContentDescription(L.t("Aan favorieten toevoegen")) and hasParent(hasText("Polder Radio", substring = true))).onFirst().performClick()
        waitUntil { 2 in vm.favorites.value }
        tab("Mijn"); sub("Favorieten"); waitText("Polder Radio")
        // The pattern needs 2 as a whole number in the favourites array: "favorites":[1,2]
        // matches, while [12] and [21] do not, because \b fails between two digits.
        waitUntil { Regex("\"favorites\":\\[[0-9,]*\\b2\\b").containsMatchIn(cloud(email)) }
    }

    @Test fun recentlyPlayedListsTheLastStationFirst() = main { vm ->
        compose.onAllNodesWithText("Kustgolf").onFirst().performClick()
        // Tapping Kustgolf must put station 3 at the head of the recent list.
        waitUntil { vm.recent.value.firstOrNull() == 3 }
        tab("Mijn"); waitText(L.t("Laatst geluisterd"))
        val names = st.stations.map { it.name }
        // In screen order, the first on-screen text that is a station name must be Kustgolf.
        assertEquals("Kustgolf", texts().first { it in names })
    }

    @Test fun heardSongsAreKeptSavedAndCleared() = main { vm ->
        compose.onAllNodesWithText("Polder Radio").onFirst().performClick()
        // the station page polls what is playing every 15 s and records it while the station plays
        waitUntil { compose.mainClock.advanceTimeBy(1000); vm.history.value.any { it.stationId == 2 } }
        val song = vm.history.value.first { it.stationId == 2 }
        // A song without a title is shown by its text.
        val title = song.title ?: song.text
        // The count before saving, to build the label of the saved filter.
        val savedBefore = vm.saved.value.size
        tab("Mijn"); sub("Gehoord")
        waitText(title); assertTrue(has(L.t("Vandaag")))
        // the row's star sits after its title (title, subtitle, star, YouTube, Spotify)
        clickAfter(title) { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains(L.t("Bewaren")) == true }
        waitUntil { vm.saved.value.any { it.text == song.text } }
        // The filter label carries the new count; with savedBefore 0 it reads ★ Bewaard (1).
        compose.onNodeWithText(L.t("★ Bewaard ({0})", savedBefore + 1)).performClick()
        waitText(title)
        compose.onNodeWithText(L.t("Alles")).performClick()
        // Clearing empties the history, but the check after it requires the saved song to remain.
        inDialog(L.t("Wissen")) { press(L.t("Wissen")); pumpUntil { vm.history.value.isEmpty() } }
        assertTrue(vm.saved.value.any { it.text == song.text })
        waitText(L.t("Nummers die je hoort terwijl de app open is, verschijnen hier."))
        // isSwitch takes the first toggle after the label. keepHistory is turned off here and on
        // again below, so the setting ends as it began.
        sub("Instellingen"); clickAfter(L.t("Gehoorde nummers bijhouden"), pick = isSwitch)
        waitUntil { !vm.settings.value.keepHistory }
        sub("Gehoord"); waitText(L.t("Gehoorde nummers bijhouden staat uit (zie Instellingen)."))
        sub("Instellingen"); clickAfter(L.t("Gehoorde nummers bijhouden"), pick = isSwitch)
        waitUntil { vm.settings.value.keepHistory }
    }

    @Test fun listenerAccountLogsInSyncsRenamesSavesLogsOutAndDeletes() = main { vm ->
        val email = "t3-lotte@example.test"
        // Seeds the server with a listener whose data holds favourite 4, an alarm on at 6:15 for
        // station 3 and seven votes. The checks after login look for these values on the phone.
        cloudSet(email, "Lotte", """{"local":{"favorites":"4","alarm_on":"true","alarm_hour":"6","alarm_min":"15","alarm_station":"3"},"badges":{"votes":"7"}}""")
        tab("Mijn"); waitText(L.t("Mijn EvsaTor"))
        inDialog(L.t("Inloggen")) {
            fill(email); press(L.t("Stuur code"))
            // The server records the last code per address; the wait ends once one exists.
            pumpUntil { TestServer.server.lastListenerCode(email) != null }
            assertTrue(L.t("Code gestuurd naar {0}. Kijk ook even in je spam.", email) in dialogNodes().mapNotNull { it.text() })
            press(L.t("Ander e-mailadres"))   // back to the e-mail step, and the code goes out again
            pumpUntil { L.t("We sturen een code van 6 cijfers naar je e-mail.") in dialogNodes().mapNotNull { it.text() } }
            press(L.t("Stuur code"))
            pumpUntil { L.t("Code gestuurd naar {0}. Kijk ook even in je spam.", email) in dialogNodes().mapNotNull { it.text() } }
            // The !! fails if the server recorded no code for this address.
            fill(TestServer.server.lastListenerCode(email)!!); press(L.t("Inloggen"))
            pumpUntil { ListenerAccount.state.value.loggedIn }
        }
        waitText("Lotte")
        // the account menu's settings entry opens the settings tab
        compose.onNodeWithText("Lotte").performClick()
        // The popup ancestor picks the menu's Instellingen entry rather than the tab of the same
        // name.
        compose.onNode(hasText(L.t("Instellingen")) and hasAnyAncestor(isPopup())).performClick()
        waitText(L.t("Accentkleur"))
        // the server's favourites and badges come in, the phone's settings go up
        waitUntil { 4 in vm.favorites.value && Badges.syncExport(app)["votes"] == "7" }
        // the cloud's alarm comes in on and is armed
        waitUntil { vm.alarm.value.enabled && armed().singleOrNull()?.triggerAtTime == AlarmScheduler.nextTrigger(vm.alarm.value) }
        // The armed intent must carry station 3, the cloud's alarm station; getIntExtra gives 0
        // when it is missing.
        assertEquals(3, shadowOf(armed().single().operation).savedIntent.getIntExtra(AlarmScheduler.EXTRA_ALARM_STATION, 0))
        waitUntil { "alarm_hour" in cloud(email) && "\"votes\":\"7\"" in cloud(email) }

        sub("Account"); waitText(L.t("Je luisteraarsaccount"))
        inDialog(L.t("✏ Naam en account beheren")) {
            fill("Lotte B"); press(L.t("Naam opslaan"))
            // Both the server copy and the local state must carry the new name.
            pumpUntil { synchronized(st) { st.listeners[email]?.name } == "Lotte B" && ListenerAccount.state.value.name == "Lotte B" }
            // The last sync time before saving, so the save must raise it.
            val synced = ListenerAccount.state.value.lastSync
            press(L.t("💾 Nu bewaren"))
            pumpUntil { ListenerAccount.state.value.lastSync > synced }
            press(L.t("Uitloggen"))
            // Logging out must also remove the address from the server's tokens.
            pumpUntil { !ListenerAccount.state.value.loggedIn && email !in synchronized(st) { st.listenerTokens.values.toList() } }
        }

        // Logs in again without the UI; the same dialog then offers account deletion.
        login(email); waitText(L.t("✏ Naam en account beheren"))
        inDialog(L.t("✏ Naam en account beheren")) {
            // The condition holds at once, so the call only adds its 20 trailing steps, letting
            // the confirmation button compose before it is pressed.
            press(L.t("Account verwijderen")); pumpUntil { true }
            press(L.t("Ja, verwijderen"))
            // Deletion must log out locally and remove the listener from the server.
            pumpUntil { !ListenerAccount.state.value.loggedIn && synchronized(st) { email !in st.listeners } }
        }
        waitText(L.t("Inloggen of account maken"))
    }

    @Test fun badgesCountAVote() = main { _ ->
        tab("Stemmen"); waitText(L.t("Tussenstand"))
        // Votes for the Nachtzender row; the wait then needs the exported vote count to read 1.
        compose.onNode(hasText(L.t("👍 Stem")) and hasParent(hasText("Nachtzender", substring = true))).performClick()
        waitUntil { Badges.syncExport(app)["votes"] == "1" }
        tab("Mijn"); sub("Badges")
        // A single vote earns no badge yet, so the header must read 0 of 8.
        waitText(L.t("{0} van {1} badges verdiend", 0, 8))
        val texts = texts()
        // Two texts after the Stemmer name, in screen order, must read 1 / 10.
        assertEquals("1 / 10", texts[texts.indexOf(L.t("Stemmer")) + 2])
    }

    @Test fun everySettingSwitchesAndTheAccentChanges() = main { vm ->
        val extras = app.getSharedPreferences("extras", Context.MODE_PRIVATE)
        // Pairs each title with a reader of its stored value; the loop below taps every switch
        // twice and needs a change each time, so every setting ends as it began.
        val switches = listOf<Pair<String, () -> Boolean>>(
            "Laatste station automatisch starten" to { vm.settings.value.autoplayLast },
            "Station meteen afspelen" to { extras.getBoolean("autoplay_station", true) },
            "Trillen bij tikken" to { Haptics.enabled(app) },
            "Rasterweergave" to { vm.settings.value.gridView },
            "Gehoorde nummers bijhouden" to { vm.settings.value.keepHistory },
            "Melding als een favoriet live gaat" to { vm.settings.value.liveAlerts },
            "Melding als een favoriet live gaat met de camera" to { Push.camAlerts(app) },
            "Melding bij een nieuwe Geheimezender-zender" to { Push.gzAlerts(app) },
            "Screensaver op tv" to { TvPrefs.saver(app) },
            "Alleen luisteren via wifi" to { Extras.wifiOnly.value },
            "Melding bij mobiele data" to { Extras.dataWarn.value },
            "Datazuinig op mobiele data" to { Extras.lowData.value },
            "Auto / Bluetooth" to { Extras.btAuto.value },
        )
        tab("Mijn"); sub("Instellingen"); waitText(L.t("Accentkleur"))
        // This month's data use: streamed bytes reach the line under the data settings.
        Extras.addBytes(600_000)
        // Read after adding, so the expected text holds the new totals.
        val (mobile, wifi) = Extras.usage.value
        waitText(L.t("Verbruik deze maand: {0} mobiel · {1} wifi", Formatter.formatShortFileSize(app, mobile), Formatter.formatShortFileSize(app, wifi)))
        for ((title, read) in switches) repeat(2) {
            val before = read()
            clickAfter(L.t(title), pick = isSwitch)
            waitUntil { read() != before }
        }
        val rq = RequestAlerts.enabled(app)
        compose.onNodeWithText(if (rq) L.t("Melding bij nieuwe verzoekjes: AAN") else L.t("Melding bij nieuwe verzoekjes: UIT")).performClick()
        // The new value is checked at once after the click, with no wait.
        assertEquals(!rq, RequestAlerts.enabled(app))
        clickAfter(L.t("🎚️ Klankkleur")) { it.text() == L.t("Extra bass") }
        waitUntil { Extras.sound.value == "bass" }
        clickAfter(L.t("Tekstgrootte")) { it.text() == L.t("Groot") }
        // Groot must store a font scale of 1.15, and Normaal then 1.
        waitUntil { Extras.fontScale.value == 1.15f }
        clickAfter(L.t("Tekstgrootte")) { it.text() == L.t("Normaal") }
        waitUntil { Extras.fontScale.value == 1f }
        // Picks the next accent; from the last one the modulo wraps to 0.
        val accent = (vm.settings.value.accent + 1) % Accents.size
        // skip = accent picks the (accent+1)-th clickable node after the label, so the swatches
        // must sit in accent order.
        clickAfter(L.t("Accentkleur"), accent, isClickable)
        waitUntil { vm.settings.value.accent == accent }
        waitText(Accents[accent].name)
        compose.onNodeWithText(L.t("Controleer API-status")).performClick()
        waitText(L.t("API werkt: {0} stations, {1} ms", st.stations.size, "\u0000").substringBefore("\u0000"))
    }

    @Test fun languageChoiceIsStoredAndRelaunchesTheApp() = main { _ ->
        tab("Mijn"); sub("Instellingen"); waitText(L.t("Taal"))
        val sm = System.getSecurityManager()
        // Allows every permission but throws on exit, so the relaunch's process exit becomes a
        // catchable exception.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission?) {}
            override fun checkPermission(perm: Permission?, context: Any?) {}
            override fun checkExit(status: Int) { throw SecurityException("exit($status)") }
        })
        // The old manager is restored in finally even if the click fails in another way.
        val exit = try { runCatching { compose.onNodeWithText("Deutsch").performClick() }.exceptionOrNull() } finally { System.setSecurityManager(sm) }
        // The exit exception may arrive wrapped, so the messages of the whole cause chain are
        // searched for exit(0).
        assertTrue("exit(0)" in generateSequence(exit) { it.cause }.joinToString { it.message.orEmpty() })
        assertEquals("de", app.getSharedPreferences("lang", Context.MODE_PRIVATE).getString("choice", null))
        assertEquals("de" to "Einstellungen", L.lang to L.t("Instellingen"))
        // The relaunch must start MainActivity again.
        val relaunch = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, relaunch.component?.className)
        // Clears the stored choice and runs init again, so later tests do not start with de.
        L.init(app.also { it.getSharedPreferences("lang", Context.MODE_PRIVATE).edit().clear().commit() })
    }

    @Test fun alarmSettingsPlanTheWakeUp() = main { vm ->
        vm.saveAlarm(AlarmSettings())
        // Resets the alarm to its defaults, which the screen shows as 07:30.
        waitUntil { vm.alarm.value == AlarmSettings() }
        tab("Mijn"); sub("Wekker"); waitText("07:30")
        // onNode fails unless exactly one toggleable node exists, so the alarm switch must be the
        // only one. Turning it on opens a station dialog.
        compose.onNode(isToggleable()).performClick()
        compose.onNode(hasText("Polder Radio") and hasAnyAncestor(isDialog())).performClick()
        // Choosing Polder Radio must enable the alarm for station 2 and arm exactly one alarm.
        waitUntil { vm.alarm.value.stationId == 2 && vm.alarm.value.enabled && armed().size == 1 }
        assertEquals(AlarmScheduler.nextTrigger(vm.alarm.value), armed().single().triggerAtTime)
        assertEquals(2, shadowOf(armed().single().operation).savedIntent.getIntExtra(AlarmScheduler.EXTRA_ALARM_STATION, 0))
        compose.onNodeWithText(L.t("Za")).performClick()
        // Za must add day 6 to the alarm's days.
        waitUntil { 6 in vm.alarm.value.days }
        compose.onNodeWithText("07:30").performClick()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply { updateTime(6, 45) }.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil { vm.alarm.value.hour == 6 && vm.alarm.value.minute == 45 }
        // After the time change, the single armed alarm must move to the new next trigger.
        waitUntil { armed().singleOrNull()?.triggerAtTime == AlarmScheduler.nextTrigger(vm.alarm.value) }
        Calendar.getInstance().apply { timeInMillis = armed().single().triggerAtTime }.let {
            // Read in the default time zone, the trigger must fall at 06:45.
            assertEquals(6 to 45, it.get(Calendar.HOUR_OF_DAY) to it.get(Calendar.MINUTE))
        }
        compose.onNode(isToggleable()).performClick()
        // Turning the switch off must cancel every wake-up alarm.
        waitUntil { !vm.alarm.value.enabled && armed().isEmpty() }
    }

    // ---- helpers
    /** The wake-up alarms armed in AlarmManager. */
    private fun armed() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.component?.className == AlarmReceiver::class.java.name }
    /** Starts the app as the launcher does, its update put off; afterwards the listener is logged out
     *  and the PlaybackService destroyed (Media3 keeps session ids per process). */
    private fun main(body: (MainViewModel) -> Unit) {
        // Called before launch so the start does not run an update check first.
        updateLater()
        try {
            // use closes the scenario even when the body fails.
            launchMain().use { sc -> waitText("EvsaTor FM"); body(vmOf(sc)) }
        } finally { runBlocking { ListenerAccount.logout(app) }; endService() }
    }
    /** Opens a dialog with the button [opener] and runs [body] with the clock stopped. With the clock
     *  stopped, any call that waits for Compose to idle can spin forever once something changes, so
     *  [body] reads the dialog's own semantics ([dialogNodes]), runs their actions directly and moves
     *  the clock by hand ([pumpUntil]). */
    private fun inDialog(opener: String, body: () -> Unit) {
        // The dialog shown before, so a newly opened one can be told apart.
        val before = ShadowDialog.getLatestDialog()
        compose.onNodeWithText(opener).performClick()
        // Stops the clock before the dialog exists, so nothing inside it runs on its own.
        compose.mainClock.autoAdvance = false
        // Waits for a different dialog that is showing; finally turns auto-advance back on even if
        // body fails.
        try { pumpUntil { ShadowDialog.getLatestDialog().let { it != before && it.isShowing } }; body() }
        finally { compose.mainClock.autoAdvance = true }
    }
    /** The merged semantics nodes of the open dialog, read without waiting for idle. */
    private fun dialogNodes(): List<SemanticsNode> {
        // Searches the view tree depth-first for the first ViewRootForTest, the Compose host
        // inside the dialog window.
        fun root(v: View): ViewRootForTest? = v as? ViewRootForTest ?: (v as? ViewGroup)?.children?.firstNotNullOfOrNull(::root)
        // The !! fails if the dialog has no window or no Compose content.
        val owner = root(ShadowDialog.getLatestDialog().window!!.decorView)!!.semanticsOwner
        return mutableListOf<SemanticsNode>().apply {
            fun walk(n: SemanticsNode) { add(n); n.children.forEach(::walk) }
            walk(owner.rootSemanticsNode)
        }
    }
    /**
     * Runs the OnClick action of the first node whose text equals t; first throws if none matches
     * and !! if the action is null.
     */
    private fun press(t: String) = dialogNodes().first { it.text() == t }.config[SemanticsActions.OnClick].action!!()
    /** Types into the dialog's one text field through semantics. */
    private fun fill(text: String) = dialogNodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
    /** Moves the clock and the main looper on until [cond] holds, then 1 s more. */
    private fun pumpUntil(cond: () -> Boolean) {
        // A real-time deadline of 30 s, since the Compose clock is moved by hand here.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; step() }
        repeat(20) { step() }
    }
    /**
     * Moves the Compose clock and the main looper 50 ms each, then sleeps 10 ms so work on other
     * threads can go on.
     */
    private fun step() { compose.mainClock.advanceTimeBy(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(10) }
    private fun tab(dutch: String) = compose.onNodeWithText(L.t(dutch)).performClick()
    /** A tab of the "Mijn" screen's scrollable tab row. */
    private fun sub(dutch: String) = compose.onNodeWithText(L.t(dutch)).performScrollTo().performClick()
    /**
     * Substring match over all nodes, so a label inside a longer text counts.
     */
    private fun has(t: String) = compose.onAllNodesWithText(t, substring = true).fetchSemanticsNodes().isNotEmpty()
    private fun waitText(t: String) = waitUntil { has(t) }
    /**
     * Each check idles the main looper 100 ms. On a timeout it prints the screen's texts before
     * rethrowing.
     */
    private fun waitUntil(c: () -> Boolean) = try { compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); c()
    } } catch (e: Throwable) { println("Screen: " + texts()); throw e }
    /** The listener's stored cloud data as JSON text (stubs keep their own copy of kotlinx-serialization). */
    private fun cloud(email: String): String = synchronized(st) { st.listeners[email]?.let { Listener::class.java.getMethod("getData").invoke(it).toString() }.orEmpty() }
    private fun cloudSet(email: String, name: String, data: String) {
        // Loads Json through Listener's own class loader, since the server classes use their own
        // copy of the library.
        val json = Listener::class.java.classLoader.loadClass("kotlinx.serialization.json.Json").getField("Default").get(null)
        val obj = json.javaClass.getMethod("parseToJsonElement", String::class.java).invoke(json, data)
        // Builds the listener through its three-parameter constructor and stores it under the
        // address, replacing any earlier one.
        synchronized(st) { st.listeners[email] = Listener::class.java.constructors.first { it.parameterCount == 3 }.newInstance(email, name, obj) as Listener }
    }
    private fun login(email: String) = runBlocking {
        ListenerAccount.sendCode(app, email)
        // verify must return null once the code the server recorded is used.
        assertEquals(null, ListenerAccount.verify(app, email, TestServer.server.lastListenerCode(email)!!))
    }
    private fun setFavourite(vm: MainViewModel, id: Int, on: Boolean) {
        // Toggles only when the current state differs, so calling it twice for the same state is
        // harmless.
        if ((id in vm.favorites.value) != on) vm.toggleFavorite(id)
        waitUntil { (id in vm.favorites.value) == on }
    }

    /** Every node of every window (the app's and any dialog's), in screen order. */
    private fun nodes(): List<SemanticsNode> = mutableListOf<SemanticsNode>().apply {
        fun walk(n: SemanticsNode) { add(n); n.children.forEach(::walk) }
        // Starts from every root, so dialogs and popups are included along with the app's window.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
    }
    private fun texts() = nodes().mapNotNull { it.text() }
    private val isSwitch = { n: SemanticsNode -> SemanticsProperties.ToggleableState in n.config }
    private val isClickable = { n: SemanticsNode -> SemanticsActions.OnClick in n.config }
    /**
     * Several text entries on one node are joined with ", ".
     */
    private fun SemanticsNode.text() = config.getOrNull(SemanticsProperties.Text)?.joinToString { it.text }
    /** Clicks the [skip]+1-th node after the text [title] (in screen order) that matches [pick]. */
    private fun clickAfter(title: String, skip: Int = 0, pick: (SemanticsNode) -> Boolean) {
        val nodes = nodes()
        val at = nodes.indexOfFirst { it.text() == title }
        // Fails with the title named if it is not on screen.
        check(at >= 0) { "no '$title' on screen" }
        // Indexing throws if fewer than skip + 1 matching nodes follow the title.
        val target = nodes.drop(at + 1).filter(pick)[skip]
        // Matched by id in the unmerged tree, the same tree the node came from.
        compose.onNode(SemanticsMatcher("node ${target.id}") { it.id == target.id }, useUnmergedTree = true).performClick()
    }
}
