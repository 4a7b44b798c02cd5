/*
 * Sets up notification channels, reminders and the show-request reminder schedule, then hosts the
 * Compose UI around one MainViewModel. Intents from notifications, deep links and media searches
 * go through handleIntent, both on a fresh launch and via onNewIntent, and each one is turned into
 * a request or action on the view model. After a trigger is handled, its extra, data or action is
 * cleared, so the intent no longer carries it if it is read again. User touches and remote-control
 * channel keys are forwarded to the view model as well.
 */
package nl.evsator.app

import android.Manifest
import android.app.SearchManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.alerts.LiveAlerts
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.data.Track
import nl.evsator.app.ui.StreamTopApp
import nl.evsator.app.ui.StreamTopTheme

class MainActivity : AppCompatActivity() {

    /**
     * The same instance is passed to StreamTopApp, so request values that handleIntent sets before
     * setContent are still there for the composed UI.
     */
    private val vm: MainViewModel by viewModels()

    // Android 13+: toestemming voor meldingen; het resultaat wordt niet gebruikt
    private val notifPermission: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        LiveAlerts.ensureChannel(this)      // live-meldingen kanaal aanmaken
        ShowReminders.ensureChannel(this)   // programma-reminders kanaal aanmaken
        ShowReminders.load(this)            // herinneringen laden
        RequestAlerts.ensureChannel(this)   // toonverzoek-herinnering kanaal aanmaken
        RequestAlerts.schedule(this)        // toonverzoek-herinnering inplannen
        // savedInstanceState is null only on a fresh creation, not after a configuration change,
        // so an app start is counted once per launch.
        if (savedInstanceState == null) Track.appStarted(this)  // app-start registreren (1×)
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        ) {
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        // Guarded like the app-start tracking, so a recreated activity does not act on its
        // original intent a second time; later intents arrive through onNewIntent.
        if (savedInstanceState == null) handleIntent(intent)  // alarm/melding vanuit notificatie?

        setContent {
            StreamTopTheme {
                StreamTopApp(vm)
            }
        }
    }

    // Nieuwe intent terwijl de activity al draait (bijv. notificatie-tap terwijl de app open is)
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // getIntent() still returns the old intent here because setIntent is never called, so only
        // the passed intent is handled.
        handleIntent(intent)
    }

    // Verwerkt extras en deep links uit meldingen en andere intents.
    private fun handleIntent(intent: Intent?) {
        if (intent == null) return
        // A default of 0 means "absent", so only positive station ids trigger anything; for
        // example, alarm_station=3 fires the alarm for station 3.
        val alarmSt = intent.getIntExtra("alarm_station", 0)
        if (alarmSt > 0) {
            intent.removeExtra("alarm_station")
            // setShowWhenLocked and setTurnScreenOn exist from API 27, so on older versions the
            // alarm opens without waking the screen or showing over the lock screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true)
                setTurnScreenOn(true)
            }
            vm.onAlarmFired(alarmSt)
        }
        // Deep link evsator://cam of de open_cam-extra: open de camera-popup.
        val camDeep = intent.data?.scheme == "evsator" && intent.data?.host == "cam"
        // The deep link and the open_cam extra set the same flag; the data is cleared so the deep
        // link is not matched again.
        if (camDeep) { intent.data = null; vm.openCamRequest.value = true }
        val openCam = intent.getBooleanExtra("open_cam", false)
        if (openCam) {
            intent.removeExtra("open_cam")
            vm.openCamRequest.value = true
        }
        // Open-verzoeken-paneel van het opgegeven station.
        val openRequestsSt = intent.getIntExtra("open_requests", 0)
        when {
            openRequestsSt > 0 -> {
                // A missing name becomes "", so open_requests=5 without a name yields the pair 5
                // to "".
                val name = intent.getStringExtra("open_requests_name") ?: ""
                intent.removeExtra("open_requests")
                vm.openRequestsRequest.value = openRequestsSt to name
            }
        }
        // Media-zoekopdracht (bijv. Assistent): speel de gevraagde zender af.
        if (intent.action == android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH) {
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            // The action is reset so this same intent is not treated as a media search again; a
            // missing query is passed on as "".
            intent.action = Intent.ACTION_MAIN
            vm.playByQuery(query)
        }
        // Vanuit een melding: speel deze zender af
        val playStation = intent.getIntExtra("play_station", 0)
        if (playStation > 0) {
            intent.removeExtra("play_station")
            vm.playFromNotification(playStation)
        }
        // Prikbord-melding: toon de berichten van die zender
        val openMsgbar = intent.getIntExtra("nl.evsator.app.OPEN_MSGBAR", 0)
        if (openMsgbar > 0) {
            val name = intent.getStringExtra("nl.evsator.app.OPEN_MSGBAR_NAME") ?: ""
            intent.removeExtra("nl.evsator.app.OPEN_MSGBAR")
            vm.openMsgbarRequest.value = openMsgbar to name
        }
        // Camera van deze zender bekijken
        val openCamStation = intent.getIntExtra("nl.evsator.app.OPEN_CAM", 0)
        if (openCamStation > 0) {
            intent.removeExtra("nl.evsator.app.OPEN_CAM")
            vm.watchCam(openCamStation)
        }
        val openStation = intent.getIntExtra("open_station", 0)
        if (openStation > 0) { intent.removeExtra("open_station"); vm.openStationRequest.value = openStation }
    }

    // Elke gebruikersinteractie doorgeven aan het viewmodel; fouten worden genegeerd.
    override fun onUserInteraction() {
        super.onUserInteraction()
        runCatching { vm.touch() }
    }

    // Afstandsbediening: kanaal omhoog/omlaag (ACTION_DOWN).
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN zaps, and key repeats also arrive as ACTION_DOWN, so holding the key
        // steps through several stations; the matching ACTION_UP goes to the default handling.
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_CHANNEL_UP -> { vm.zap(+1); return true }
                KeyEvent.KEYCODE_CHANNEL_DOWN -> { vm.zap(-1); return true }
            }
        }
        // Every other key, and every non-DOWN event, gets the normal dispatch.
        return super.dispatchKeyEvent(event)
    }
}
