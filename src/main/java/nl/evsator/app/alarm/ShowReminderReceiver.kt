package nl.evsator.app.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Receives the per-show reminder alarm: fires the reminder and refreshes the
 * reminders from the server. The refresh has a timeout (8s) so a missing
 * connection cannot stall the broadcast.
 */
class ShowReminderReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val id = intent.getIntExtra("id", 0)
        // A missing extra reads as 0 and is ignored.
        if (id <= 0) return
        ShowReminders.fire(context, id)
        // goAsync keeps the broadcast alive after onReceive returns, until finish() is called.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Bounded so the async broadcast always reaches finish() in time.
                withTimeoutOrNull(8_000) { ShowReminders.refreshFromServer(context.applicationContext) }
            } finally {
                // This sits in finally so a timeout or exception still finishes the broadcast.
                pending.finish()
            }
        }
    }
}
