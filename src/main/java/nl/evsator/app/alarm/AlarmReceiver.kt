package nl.evsator.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.core.content.ContextCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import nl.evsator.app.data.LocalStore
import nl.evsator.app.data.Track
import nl.evsator.app.playback.PlaybackService

/**
 * Fired when the alarm goes off. Starts the radio through the playback service
 * and asks the scheduler to compute the next occurrence. Deliberately dumb — no
 * decisions, just go.
 */
class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // 0 when the extra is absent; AlarmRing.failed then opens the app without a station.
        val station = intent.getIntExtra("alarm_station", 0)
        // goAsync keeps the broadcast alive past onReceive; finish in finally releases it even if
        // rescheduling throws.
        val pending = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // An unreadable config only loses the station name; playback still starts.
                val cfg = runCatching { LocalStore(app).alarm.first() }.getOrNull()
                val svc = Intent(app, PlaybackService::class.java)
                    .setAction("nl.evsator.app.ALARM")
                    .putExtra("alarm_station_id", station)
                    .putExtra("alarm_station_name", cfg?.stationName)
                // runCatching so a denied foreground start can't kill the
                // receiver; the user gets the failure notification instead.
                runCatching { ContextCompat.startForegroundService(app, svc) }
                    .onFailure { AlarmRing.failed(app, station) }
                // A tracking failure must not stop the next alarm from being scheduled.
                runCatching { Track.ev(app, "alarm", station) }
                AlarmScheduler.reschedule(app)
            } finally {
                pending.finish()
            }
        }
    }
}
