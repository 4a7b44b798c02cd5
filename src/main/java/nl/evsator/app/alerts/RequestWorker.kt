/*
 * Runs one RequestAlerts.check pass each time WorkManager fires the periodic request-check work.
 */
package nl.evsator.app.alerts

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Periodieke achtergrond-worker voor de "nieuwe verzoekjes"-meldingen. */
class RequestWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Failures in the check are swallowed, so every run reports success and never triggers a
        // retry.
        runCatching { RequestAlerts.check(applicationContext) }
        return Result.success()
    }
}
