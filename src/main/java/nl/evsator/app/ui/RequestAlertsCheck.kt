/*
 * Suspends while RequestAlerts runs a single check with the given context.
 */
package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.alerts.RequestAlerts

/** Runs one [RequestAlerts] check. */
internal suspend fun checkRequestAlerts(context: Context) {
    RequestAlerts.check(context)
}
