/*
 * Receives Firebase Cloud Messaging data pushes and turns them into notifications, and keeps this
 * device registered with the server. sync runs on a background scope under a mutex: it initialises
 * Firebase, aligns the gz_new topic subscription with the stored preference, fetches the token and
 * sends it to StreamTopApi with favourites, the live-alert setting and both alert toggles. The
 * toggles live in the "extras" SharedPreferences file, which sync, applyGzTopic and the setters
 * all read or write. handle dispatches on the payload's type field, picks a notification id and a
 * tap PendingIntent per type, and opens MainActivity with extras naming the station or view.
 */
package nl.evsator.app.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.alerts.LiveAlerts
import nl.evsator.app.alerts.RequestAlerts
import nl.evsator.app.data.Extras
import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L

/**
 * Firebase Cloud Messaging voor directe meldingen. Registreert het toestel-token
 * samen met favorieten en instellingen bij de server.
 */
object Push {
    /** Firebase-API-sleutel (nodig voor initializeApp). */
    private const val API_KEY = "YOUR_FIREBASE_API_KEY"
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later sync calls
     * still launch; Dispatchers.IO keeps the work off the calling thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Held for a whole sync, so two quick setCamAlerts toggles register one after another instead
     * of interleaving.
     */
    private val lock = Mutex()   // serialiseer sync

    /**
     * Initialiseer Firebase expliciet als er nog geen FirebaseApp is.
     * Veilig om meerdere keren aan te roepen.
     */
    fun init(context: Context) {
        // Any exception from Firebase setup is swallowed; callers go on, and their own Firebase
        // calls sit inside runCatching too.
        runCatching {
            // Initialises only when no FirebaseApp is registered in this process yet, so repeated
            // calls leave an existing app as it is.
            if (FirebaseApp.getApps(context).isEmpty()) {
                FirebaseApp.initializeApp(
                    context,
                    FirebaseOptions.Builder()
                        .setApplicationId("YOUR_FIREBASE_APP_ID")
                        .setApiKey(API_KEY)
                        .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                        .setGcmSenderId("YOUR_GCM_SENDER_ID")
                        .build(),
                )
            }
        }
    }

    /** Meld dit toestel voor directe push aan met de actuele favorieten/instellingen. */
    fun sync(context: Context) {
        // The application context is captured because the coroutine can outlive the caller, for
        // example an Activity.
        val appCtx = context.applicationContext
        scope.launch {
            // runCatching swallows every failure, so a broken step ends only this sync and nothing
            // reaches the scope.
            lock.withLock { runCatching {                 // ← één sync tegelijk
            init(appCtx)
            // The topic is applied before the token lookup, so it still follows the preference
            // when no token can be fetched.
            applyGzTopic(appCtx)   // Geheimezender-abonnement volgt de schakelaar
            // A null token stops the sync here: nothing is stored and nothing is registered.
            val token = token() ?: return@runCatching
            // Stored before the server call, so the token is kept even if registration fails.
            Extras.setPushToken(token)   // bewaar het token
            val store = LocalStore(appCtx)
            // first() takes the current value of each flow once; favourites become one
            // comma-separated string, e.g. two entries A and B give "A,B".
            val favs = store.favorites.first().joinToString(",")
            val live = store.settings.first().liveAlerts
            // Token, favourites, live flag, camera toggle and request toggle are sent together in
            // one call, in this order.
            StreamTopApi.get(appCtx).pushRegister(
                token, favs, live,
                camAlerts(appCtx), RequestAlerts.enabled(appCtx),
            )
            } }
        }
    }

    // ── Geheimezender-abonnement (aan/uit) ────────────────────────────────
    private const val GZ_TOPIC = "gz_new"

    /** Staan Geheimezender-meldingen aan (standaard uit)? */
    fun gzAlerts(c: Context): Boolean =
        c.getSharedPreferences("extras", Context.MODE_PRIVATE).getBoolean("gz_alerts", false)

    /** Zet de Geheimezender-melding aan/uit en (de)abonneer op het topic. */
    fun setGzAlerts(c: Context, on: Boolean) {
        // apply() updates the in-memory preferences at once, so applyGzTopic right after already
        // reads the new value even though the disk write is asynchronous.
        c.getSharedPreferences("extras", Context.MODE_PRIVATE).edit().putBoolean("gz_alerts", on).apply()
        applyGzTopic(c.applicationContext)
    }

    /** Synchroniseer het FCM-topic met de voorkeur (idempotent; veilig bij elke start). */
    internal fun applyGzTopic(c: Context) {
        // Failures are ignored, so this can run on every start or toggle without throwing.
        runCatching {
            init(c)
            val m = FirebaseMessaging.getInstance()
            // The returned Task isn't awaited: the call returns before the subscription change is
            // confirmed, and repeating it with an unchanged preference repeats the same request.
            if (gzAlerts(c)) m.subscribeToTopic(GZ_TOPIC) else m.unsubscribeFromTopic(GZ_TOPIC)
        }
    }

    /** Is camera-alerts aan (standaard aan)? */
    fun camAlerts(c: Context): Boolean =
        c.getSharedPreferences("extras", Context.MODE_PRIVATE).getBoolean("cam_alerts", true)

    /** Zet camera-alerts aan/uit — meteen doorgestuurd naar de server. */
    fun setCamAlerts(c: Context, on: Boolean) {
        // As with gz_alerts, apply() makes the new value visible immediately, so the coroutine in
        // sync reads it through camAlerts.
        c.getSharedPreferences("extras", Context.MODE_PRIVATE).edit().putBoolean("cam_alerts", on).apply()
        // A full sync re-registers, so the server receives the new camera flag together with the
        // token and the other settings.
        sync(c)
    }

    /** Het huidige toestel-token. */
    private suspend fun token(): String? = suspendCancellableCoroutine { cont ->
        runCatching {
            // The listener resumes once with the token, or null when the task failed; if
            // getInstance or the token call throws, onFailure resumes null so the coroutine isn't
            // left suspended.
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                cont.resume(if (task.isSuccessful) task.result else null)
            }
        }.onFailure { cont.resume(null) }
    }

    /**
     * Public const keys, so the side reading the MainActivity intent can match on the same
     * strings.
     */
    const val EXTRA_OPEN_MSGBAR = "nl.evsator.app.OPEN_MSGBAR"
    const val EXTRA_OPEN_MSGBAR_NAME = "nl.evsator.app.OPEN_MSGBAR_NAME"
    const val EXTRA_OPEN_CAM = "nl.evsator.app.OPEN_CAM"

    /** Notificatie-call-to-action: open een camera-stream. */
    private fun openCam(c: Context, req: Int, stationId: Int): PendingIntent =
        PendingIntent.getActivity(
            c, req,
            Intent(c, MainActivity::class.java)
                .putExtra(EXTRA_OPEN_CAM, stationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    /** Mogen we een melding tonen? Op Android 13+ is dat POST_NOTIFICATIONS-permissie. */
    private fun allowed(c: Context): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * Toon een melding voor een FCM-datapush, afhankelijk van het `type`-veld.
     * Zonder meldingspermissie gebeurt er niets.
     */
    fun handle(c: Context, data: Map<String, String>) {
        // Checked first, so nothing runs without notification permission, not even channel setup;
        // below API 33 it always passes.
        if (!allowed(c)) return                 // geen permissie → stilletjes overslaan
        // A payload without a type field is ignored.
        val type = data["type"] ?: return
        // A missing or non-numeric station_id becomes 0, e.g. "abc" gives 0, so the id arithmetic
        // below still works.
        val id = data["station_id"]?.toIntOrNull() ?: 0
        val name = data["station"].orEmpty()
        val note = NotificationManagerCompat.from(c)

        // Each branch derives its own notification id; a repeat with the same id replaces the
        // earlier notification. Types not listed fall to else and show nothing.
        when (type) {
            "msgbar" -> {                                    // nieuw / wachtend MsgBar-bericht
                LiveAlerts.ensureChannel(c)
                // The pending title is chosen only when the value is exactly "1"; any other value
                // or absence gives the new-message title.
                val title = if (data["pending"] == "1")
                    L.t("💬 Bericht wacht op goedkeuring · {0}", name)
                else
                    L.t("💬 Nieuw bericht · {0}", name)
                val who = data["name"].orEmpty()
                val msg = data["message"].orEmpty()
                // Sender "X" with message "hi" gives "X: hi"; a blank sender leaves just the
                // message.
                val body = if (who.isNotBlank()) "$who: $msg" else msg
                // Station 7 gives 43007, so a newer message for that station replaces the older
                // one.
                val nid = 43000 + id    // eigen id per zender → meerdere berichten tonen allemaal
                // nid doubles as request code because PendingIntent matching ignores extras; with
                // a shared code, FLAG_UPDATE_CURRENT would overwrite another station's extras.
                val pi = PendingIntent.getActivity(
                    c, nid,
                    Intent(c, MainActivity::class.java)
                        .putExtra(EXTRA_OPEN_MSGBAR, id)
                        .putExtra(EXTRA_OPEN_MSGBAR_NAME, name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // Channel "live" is the same one used by the other non-request types.
                val n = NotificationCompat.Builder(c, "live")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                // A failure from notify is swallowed so one bad push doesn't throw out of handle.
                runCatching { note.notify(nid, n) }
            }
            "live", "gz_new" -> {                            // zender live / nieuwe Geheimezender-zender
                LiveAlerts.ensureChannel(c)
                val title: String
                val text: String
                if (type == "gz_new") {
                    // count defaults to 1 when missing or unparsable, which selects the
                    // single-station title.
                    val count = data["count"]?.toIntOrNull() ?: 1
                    val stations = data["names"].orEmpty()
                    title = if (count > 1)
                        L.t("📡 {0} nieuwe Geheimezender-zenders", count)
                    else
                        L.t("📡 Nieuw bij Geheimezender: {0}", name)
                    // count 3 with names "A, B, C" shows that list; count 3 with blank names falls
                    // back to the tap text.
                    text = if (count > 1 && stations.isNotBlank()) stations
                           else L.t("Tik om te luisteren")
                } else {
                    title = L.t("\uD83C\uDF99\uFE0F {0} is nu live", name)
                    text = L.t("Tik om te luisteren")
                }
                // Vaste id per type → een herhaling actualiseert de melding i.p.v. stapelt.
                // gz_new gebruikt altijd id 50000.
                val nid = if (type == "gz_new") 50000 else id + 10000
                // Request codes: gz_new for station 7 gives 50007, live gives 7, so the two don't
                // share a PendingIntent for the same station.
                val req = if (type == "gz_new") id + 50000 else id
                val n = NotificationCompat.Builder(c, "live")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(openStation(c, req, id))
                    .setAutoCancel(true)
                    .build()
                runCatching { note.notify(nid, n) }
            }
            "broadcast" -> {   // rondzendbericht van een zender
                LiveAlerts.ensureChannel(c)
                val text = data["text"].orEmpty()
                // Station 7 gives 50007, used both as notification id and as request code.
                val nid = id + 50000
                val n = NotificationCompat.Builder(c, "live")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle("📣 $name")
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(openStation(c, nid, id))
                    .setAutoCancel(true)
                    .build()
                runCatching { note.notify(nid, n) }
            }
            "admin_msg" -> {   // beheerdersbericht
                LiveAlerts.ensureChannel(c)
                val text = data["text"].orEmpty()
                // A missing or blank title falls back to "EvsaTor".
                val title = data["title"]?.ifBlank { null } ?: "EvsaTor"
                // The millisecond remainder gives 60000 to 60999, e.g. a time ending in 234 ms
                // gives 60234, so successive messages usually stack instead of replacing.
                val nid = 60000 + (System.currentTimeMillis() % 1000).toInt()
                // The request code clamps a negative id to 0 before adding 60000, so it stays at
                // 60000 or above.
                val n = NotificationCompat.Builder(c, "live")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(openStation(c, id.coerceAtLeast(0) + 60000, id))
                    .setAutoCancel(true)
                    .build()
                runCatching { note.notify(nid, n) }
            }
            "request" -> {                          // nieuw verzoekje voor een DJ
                // Request-related types post on channel "requests" and prepare it through
                // RequestAlerts.
                RequestAlerts.ensureChannel(c)
                // Station 7 gives 30007; a later request for the same station replaces this
                // notification.
                val nid = 30000 + id
                val pi = PendingIntent.getActivity(
                    c, nid,
                    Intent(c, MainActivity::class.java)
                        .putExtra("open_requests", id)
                        .putExtra("open_requests_name", name)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val song = data["song"].orEmpty()
                val who = data["name"].orEmpty()
                // The collapsed text is one line "song — name"; the expanded style puts the name
                // on a second line.
                val body = if (who.isNotBlank()) "$song — $who" else song
                val n = NotificationCompat.Builder(c, "requests")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(L.t("🎵 Nieuw verzoekje · {0}", name))
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(if (who.isNotBlank()) "$song\n— $who" else song))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                // markSeen runs after notify and only when request_id parses as a Long; a missing
                // or non-numeric id skips it.
                runCatching { note.notify(nid, n) }
                // Markeer het verzoekje als gezien
                data["request_id"]?.toLongOrNull()?.let { RequestAlerts.markSeen(c, id, it) }
            }
            "played" -> {                           // je verzoekje wordt nu gedraaid
                RequestAlerts.ensureChannel(c)
                val song = data["song"].orEmpty()
                // Station 7 gives 40007; the intent carries play_station, unlike skipped, which
                // uses open_station.
                val nid = 40000 + id
                val pi = PendingIntent.getActivity(
                    c, nid,
                    Intent(c, MainActivity::class.java)
                        .putExtra("play_station", id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                // Only non-blank parts are joined, e.g. song "S" with a blank station gives "S".
                // PRIORITY_HIGH matters only before Android 8, where channel importance doesn't
                // apply.
                val n = NotificationCompat.Builder(c, "requests")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(L.t("🎵 Je verzoekje wordt nu gedraaid!"))
                    .setContentText(listOf(song, name).filter { it.isNotBlank() }.joinToString(" · "))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build()
                runCatching { note.notify(nid, n) }
            }
            "skipped" -> {                          // DJ kon je verzoekje niet draaien
                RequestAlerts.ensureChannel(c)
                // song stays nullable here and becomes an empty string only when put into the
                // text.
                val song = data["song"]
                // Station 7 gives 41000 + 7 = 41007, separate from the played id 40007.
                val nid = 41000 + id
                val pi = PendingIntent.getActivity(
                    c, nid,
                    Intent(c, MainActivity::class.java)
                        .putExtra("open_station", id)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
                val n = NotificationCompat.Builder(c, "requests")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(L.t("🎵 Je verzoekje lukt deze keer niet"))
                    .setContentText(L.t("{0} kon {1} nu helaas niet draaien. Probeer gerust een ander nummer!", name, song ?: ""))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build()
                runCatching { note.notify(nid, n) }
            }
            "test" -> {
                LiveAlerts.ensureChannel(c)
                val n = NotificationCompat.Builder(c, "live")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(L.t("✅ Directe meldingen werken"))
                    .setContentText("EvsaTor")
                    .setAutoCancel(true)
                    .build()
                // The fixed id 1 makes repeated test pushes replace one another; no tap action is
                // set.
                runCatching { note.notify(1, n) }
            }
            "cam" -> {   // zender is live met camera → camera-melding met call-to-action
                LiveAlerts.ensureChannel(c)
                // A blank host counts as absent, which selects the generic text.
                val host = data["host"]?.ifBlank { null }
                val title = L.t("📹 {0} is live met camera", name)
                val text = if (host != null) L.t("{0} staat voor de camera — kijk mee!", host) else L.t("Kijk mee!")
                // Station 7 gives 20007, used as notification id and as the request code passed to
                // openCam.
                val nid = 20000 + id
                val n = NotificationCompat.Builder(c, "live")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(openCam(c, nid, id))
                    .setAutoCancel(true)
                    .build()
                runCatching { note.notify(nid, n) }
            }
            // stream-storing / -herstel
            "owner_down", "owner_up" -> {
                LiveAlerts.ensureChannel(c)
                // Both states share id 42000 + id, so the recovery notice replaces the outage
                // notice for that station; only the outage gets PRIORITY_HIGH.
                val down = type == "owner_down"
                val n = NotificationCompat.Builder(c, "live")
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(
                        if (down) L.t("🚨 {0} is offline", name)
                        else L.t("✅ {0} is weer online", name),
                    )
                    .setContentText(
                        if (down) L.t("Je stream is niet bereikbaar. Controleer je encoder of server.")
                        else L.t("Je stream speelt weer."),
                    )
                    .setContentIntent(openStation(c, 42000 + id, id))
                    .setPriority(if (down) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
                    .setAutoCancel(true)
                    .build()
                runCatching { note.notify(42000 + id, n) }
            }
            else -> Unit
        }
    }

    /** Tik-actie die een zender opent. */
    private fun openStation(c: Context, req: Int, stationId: Int): PendingIntent =
        PendingIntent.getActivity(
            c, req,
            Intent(c, MainActivity::class.java)
                .putExtra("open_station", stationId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}
