package nl.evsator.app.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import nl.evsator.app.MainActivity
import nl.evsator.app.data.AlarmSettings
import nl.evsator.app.data.LocalStore

/**
 * Schedules the daily wake-up alarm with [AlarmManager.setAlarmClock], which also
 * fires while the device is asleep or in Doze. On Android 12+ exact alarms need the
 * "alarms & reminders" permission (see [canSchedule]); until it's granted we fall
 * back to an inexact Doze-tolerant alarm so the wake-up still happens.
 */
object AlarmScheduler {

    private const val REQ = 4242

    /** Extra set by [apply] with the station chosen in the alarm settings. */
    const val EXTRA_ALARM_STATION = "alarm_station"

    /** True when exact alarms are allowed (always below API 31; on 31+ only if the user
     *  granted SCHEDULE_EXACT_ALARM in the system settings). */
    fun canSchedule(context: Context): Boolean {
        val am = context.getSystemService(AlarmManager::class.java) ?: return false
        // Below Android 12, exact alarms need no user grant.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return am.canScheduleExactAlarms()
    }

    /** Next trigger time (epoch ms) for [a], or null if none within the coming week. */
    fun nextTrigger(a: AlarmSettings, now: Calendar = Calendar.getInstance()): Long? {
        // In the future, on an allowed weekday (1=Mon..7=Sun).
        for (offset in 0..7) {
            // The clone keeps add and set from moving the caller's now.
            val cal = (now.clone() as Calendar).apply {
                add(Calendar.DAY_OF_YEAR, offset)
                set(Calendar.HOUR_OF_DAY, a.hour)
                set(Calendar.MINUTE, a.minute)
                set(Calendar.SECOND, 0)
                set(Calendar.MILLISECOND, 0)
            }
            // The check is strictly later than now, so a time equal to now moves on to a later
            // day. Offset 7 catches today's weekday next week once today's time has passed.
            if (cal.timeInMillis <= now.timeInMillis) continue
            // Calendar.SUNDAY is 1 and MONDAY is 2, so Sunday gives ((1+5)%7)+1 = 7 and Monday
            // gives ((2+5)%7)+1 = 1.
            val dow = ((cal.get(Calendar.DAY_OF_WEEK) + 5) % 7) + 1 // Cal: Mon=2..Sun=1 -> 1..7
            // An empty day set allows every weekday.
            val allowed = a.days.isEmpty() || a.days.contains(dow)
            if (allowed) return cal.timeInMillis
        }
        return null
    }

    /** Build the broadcast intent the alarm fires: a targeted receiver carrying the
     *  station to start. Extras don't make a PendingIntent distinct, so all stations
     *  share this one and a new alarm replaces the previous one. */
    private fun pending(context: Context, stationId: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            REQ,
            Intent(context, AlarmReceiver::class.java).putExtra(EXTRA_ALARM_STATION, stationId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

    /** Also cancel any PendingIntent left over from an earlier activity alarm with the
     *  same request code. cancel() only matches this exact PendingIntent (target + type),
     *  so it never touches any other alarms. */
    private fun cancelLegacy(context: Context, am: AlarmManager) {
        // FLAG_NO_CREATE returns null when no such PendingIntent exists, so none is created just
        // to cancel it.
        val legacy = PendingIntent.getActivity(
            context,
            REQ,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        am.cancel(legacy)
        // Cancelling the PendingIntent itself makes later FLAG_NO_CREATE lookups return null.
        legacy.cancel()
    }

    /** Arm (or cancel) the wake-up from settings. Returns the next trigger time
     *  (epoch ms), or null. No-op on devices without AlarmManager. */
    fun apply(context: Context, a: AlarmSettings): Long? {
        val am = context.getSystemService(AlarmManager::class.java) ?: return null
        // Remove a legacy alarm from an earlier design; scheduling a new one replaces
        // the same-request one anyway.
        runCatching { cancelLegacy(context, am) }
        val stationId = a.stationId
        if (!a.enabled || stationId == null) {
            // Extras are ignored when matching, so any station id (0 when null) finds the armed
            // alarm.
            am.cancel(pending(context, stationId ?: 0))
            return null
        }
        val trigger = nextTrigger(a) ?: return null
        // Show intent (its own request code) for the system alarm icon.
        val show = PendingIntent.getActivity(
            context,
            REQ + 1,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        try {
            if (canSchedule(context)) {
                am.setAlarmClock(
                    AlarmManager.AlarmClockInfo(trigger, show),
                    pending(context, stationId)
                )
            } else {
                // Fallback without exact-alarm permission: inexact but still Doze-tolerant.
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, trigger, pending(context, stationId))
            }
            return trigger
        } catch (e: SecurityException) {
            // Exact-alarm access can be revoked between canSchedule and this call; nothing is
            // armed in that case.
            return null
        }
    }

    /** Re-read the saved settings and re-arm. */
    fun reschedule(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            val store = LocalStore(context.applicationContext)
            val a = store.alarm.first()
            // Only a fired alarm reschedules, so an enabled one-time alarm (no days) has rung and
            // is switched off; nextTrigger would give it the next day.
            if (a.enabled && a.days.isEmpty()) {
                store.saveAlarm(a.copy(enabled = false))
            }
            // The settings are read again rather than reusing a, so an alarm just disabled above
            // gets cancelled by apply.
            apply(context.applicationContext, store.alarm.first())
        }
    }
}
