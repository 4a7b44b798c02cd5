/*
 * Keeps local reminders for scheduled radio shows and raises a notification shortly before each
 * show starts. Each reminder is stored as JSON in SharedPreferences under its show id. Saving a
 * reminder always plans an AlarmManager broadcast for it, and removing one cancels that alarm.
 * When the alarm goes off, fire posts the notification and saves the reminder again with the next
 * weekly start, which plans the following alarm. The ids flow mirrors the stored keys, but it
 * changes only when load runs, so each mutating public method ends by calling it.
 */
package nl.evsator.app.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.StreamTopApi
import nl.evsator.app.i18n.L

/**
 * Lokale reminders: op toggle wordt een alarm gepland 5 min vóór de
 * starttijd. Na elke melding wordt hetzelfde programma een week later
 * opnieuw ingepland (programma's herhalen wekelijks).
 */
object ShowReminders {

    /** Welke show straks (bij de melding) direct afgespeeld kan worden. */
    @Serializable
    data class Reminder(
        val id: Int,
        val stationId: Int,
        val stationName: String,
        val title: String,
        val host: String? = null,
        val startTs: Long, // unix-seconden, uit het schedule
    )

    /**
     * Used both to move the alarm ahead of the start time and in the notification title, so the
     * two stay in step.
     */
    const val LEAD_MIN = 5
    const val CHANNEL = "shows"
    /** Extra voor de ontvangende Activity: start direct afspelen i.p.v. openen. */
    const val EXTRA_PLAY_STATION = "play_station"

    private const val PREFS = "show_reminders"
    /**
     * One week in seconds, 604800, because startTs values are unix seconds.
     */
    private const val WEEK = 7 * 24 * 3600L
    /**
     * Lets stored JSON that carries extra fields still decode into Reminder.
     */
    private val json = Json { ignoreUnknownKeys = true }

    // Ids van shows met een actieve herinnering.
    private val _ids = MutableStateFlow<Set<Int>>(emptySet())
    /**
     * Observers see changes only after load has run.
     */
    val ids: StateFlow<Set<Int>> = _ids

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Every preference value is treated as Reminder JSON. A non-string value or broken JSON fails
     * inside runCatching and is skipped silently, so it never reaches the caller.
     */
    fun all(c: Context): List<Reminder> = prefs(c).all.values.mapNotNull {
        runCatching { json.decodeFromString<Reminder>(it as String) }.getOrNull()
    }

    fun load(c: Context) {
        _ids.value = all(c).map { it.id }.toSet()
    }

    /**
     * Checks only that the key exists, not that its JSON decodes.
     */
    fun isOn(c: Context, id: Int) = prefs(c).contains(id.toString())

    /** Zet een herinnering aan/uit. Geeft de nieuwe stand terug. */
    fun toggle(c: Context, show: ScheduleShow, stationId: Int, stationName: String): Boolean {
        val on = !isOn(c, show.id)
        if (on) save(c, Reminder(show.id, stationId, stationName, show.title, show.host, show.startTs))
        else {
            // The stored entry is removed first and then its alarm is cancelled.
            prefs(c).edit().remove(show.id.toString()).apply()
            cancel(c, show.id)
        }
        load(c)
        return on
    }

    private fun save(c: Context, r: Reminder) {
        // apply writes to disk later, but the in-memory prefs change at once, so a following all()
        // or isOn already sees the entry.
        prefs(c).edit().putString(r.id.toString(), json.encodeToString(r)).apply()
        plan(c, r)
    }

    /**
     * The request code 60000 + showId gives one PendingIntent per show. Planning the same show
     * again matches it, and FLAG_UPDATE_CURRENT replaces it, so the alarm is replaced rather than
     * duplicated.
     */
    private fun pending(c: Context, showId: Int, flags: Int = PendingIntent.FLAG_UPDATE_CURRENT) =
        PendingIntent.getBroadcast(
            c, 60000 + showId,
            Intent(c, ShowReminderReceiver::class.java).putExtra("id", showId),
            flags or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun cancel(c: Context, showId: Int) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, and then there is
        // nothing to cancel.
        pending(c, showId, PendingIntent.FLAG_NO_CREATE)?.let { am.cancel(it) }
    }

    /** Eerstvolgende keer dat dit programma (bijna) start. */
    private fun nextStart(startTs: Long, nowSec: Long = System.currentTimeMillis() / 1000): Long {
        var t = startTs
        // Adds whole weeks until the trigger lies in the future. For example, with startTs=1000
        // and now=800, the trigger 700 is at or before now, so t becomes 605800. Because the check
        // uses <=, a trigger exactly equal to now also moves on a week.
        while (t - LEAD_MIN * 60 <= nowSec) t += WEEK
        return t
    }

    private fun plan(c: Context, r: Reminder) {
        val am = c.getSystemService(AlarmManager::class.java) ?: return
        // Seconds are converted to milliseconds, as AlarmManager expects.
        val triggerMs = (nextStart(r.startTs) - LEAD_MIN * 60) * 1000
        val pi = pending(c, r.id) ?: return
        try {
            // The exact alarm is used only when AlarmScheduler.canSchedule allows it.
            if (AlarmScheduler.canSchedule(c)) {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
            } else {
                // Zonder exact-alarm-recht: onnauwkeurig alarm.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi)
            }
        } catch (e: SecurityException) {
            // If even the inexact fallback throws, the failure is swallowed and the reminder stays
            // stored without an alarm.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerMs, pi) }
        }
    }

    /** Plant alle opgeslagen reminders opnieuw in. */
    fun rescheduleAll(c: Context) {
        // nextStart rolls past start times forward, so old reminders are planned for their next
        // weekly slot.
        all(c).forEach { plan(c, it) }
        load(c)
    }

    /**
     * Haalt voor elk station met reminders het actuele schema op en past de
     * opgeslagen reminders aan; shows die niet meer in het schema staan
     * worden verwijderd.
     */
    suspend fun refreshFromServer(c: Context, onlyStation: Int? = null) {
        val api = StreamTopApi.get(c)
        all(c).filter { onlyStation == null || it.stationId == onlyStation }
            .groupBy { it.stationId }
            .forEach { (stationId, list) ->
                val sched = runCatching { api.schedule(stationId) }.getOrNull()?.takeIf { it.ok } ?: return@forEach
                for (r in list) {
                    val now = System.currentTimeMillis() / 1000
                    // Zelfde show-id in een toekomstig slot = nog hetzelfde
                    // programma; update de startTs naar de nieuwe stand.
                    val updated = sched.shows.firstOrNull { it.id == r.id && it.startTs - LEAD_MIN * 60 > now }
                        ?: sched.shows.firstOrNull { it.id == r.id }
                    // An id that is missing from the fetched schedule drops the reminder and its
                    // alarm.
                    if (updated == null) {
                        prefs(c).edit().remove(r.id.toString()).apply()
                        cancel(c, r.id)
                    } else if (isOn(c, r.id)) {
                        // save plans again with the new startTs, which nextStart moves forward if
                        // it has already passed.
                        save(c, r.copy(title = updated.title, host = updated.host, startTs = updated.startTs))
                    }
                }
            }
        load(c)
    }

    fun ensureChannel(c: Context) {
        val mgr = c.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once, and later calls leave an existing channel as it is.
        if (mgr.getNotificationChannel(CHANNEL) == null) {
            mgr.createNotificationChannel(
                NotificationChannel(CHANNEL, L.t("Programma-herinneringen"), NotificationManager.IMPORTANCE_HIGH).apply {
                    description = L.t("Melding kort voordat een programma begint")
                }
            )
        }
    }

    internal fun fire(c: Context, showId: Int) {
        // An alarm for a reminder that is no longer stored does nothing, not even plan again.
        // Otherwise the reminder is saved with its next start even when no notification could be
        // shown.
        val r = all(c).firstOrNull { it.id == showId } ?: return
        // Below API 33 no runtime permission is needed to post notifications.
        if (Build.VERSION.SDK_INT < 33 ||
            ContextCompat.checkSelfPermission(c, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            ensureChannel(c)
            // Tap → landen op dit station. Actie → direct afspelen.
            val openI = PendingIntent.getActivity(
                c, 61000 + showId,
                Intent(c, MainActivity::class.java)
                    .setAction("open_station")
                    .putExtra("open_station", r.stationId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val playI = PendingIntent.getActivity(
                c, 62000 + showId,
                Intent(c, MainActivity::class.java)
                    .setAction(EXTRA_PLAY_STATION)
                    .putExtra(EXTRA_PLAY_STATION, r.stationId)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // The result is either "station · met host" or just the station name when there is no
            // host.
            val t = listOfNotNull(
                r.stationName,
                r.host?.let { L.t("met {0}", it) },
            ).joinToString(" · ")
            val n = NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(L.t("📻 Over {0} min: {1}", LEAD_MIN, r.title))
                .setContentText(t)
                .setContentIntent(openI)
                .addAction(0, L.t("▶ Luisteren"), playI)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .build()
            // Using the show id as the notification id means a later reminder for the same show
            // replaces the earlier notification. Posting errors are ignored.
            runCatching { NotificationManagerCompat.from(c).notify(61000 + showId, n) }
        }
        // Volgende week automatisch weer inplannen.
        save(c, r.copy(startTs = nextStart(r.startTs)))
    }
}
