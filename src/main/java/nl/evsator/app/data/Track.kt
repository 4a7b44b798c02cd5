/*
 * Sends anonymous usage events to StreamTopApi.track in the background, each as a small string
 * map. All sends share one IO scope whose SupervisorJob stops a failed send from cancelling later
 * ones. A random install ID and the last seen app version are kept in the private "track"
 * preferences. appStarted uses the stored version to choose install or update, then sends open.
 */
package nl.evsator.app.data

import android.content.Context
import android.os.Build
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Minimalistische, anonieme app-analytics. Elk event gaat als fire-and-forget
 * aanroep naar [StreamTopApi.track]: een anoniem installatie-ID, het evenement,
 * de app-versie en het devicetype.
 */
object Track {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("track", Context.MODE_PRIVATE)

    /** Anonieme installatie-ID, willekeurig gegenereerd en opgeslagen. */
    @Synchronized private fun iid(c: Context): String {
        val p = prefs(c)
        // Synchronized so that two first-time events cannot each create and store a different ID.
        return p.getString("iid", null) ?: UUID.randomUUID().toString().replace("-", "").also {
            p.edit().putString("iid", it).apply()
        }
    }

    /**
     * Falls back to "?" when the lookup throws or versionName is null.
     */
    private fun version(c: Context): String =
        runCatching { c.packageManager.getPackageInfo(c.packageName, 0).versionName }.getOrNull() ?: "?"

    fun ev(context: Context, ev: String, stationId: Int? = null, info: String? = null) {
        val app = context.applicationContext
        scope.launch {
            runCatching {
                StreamTopApi.get(app).track(buildMap {
                    put("iid", iid(app))
                    put("ev", ev)
                    put("v", version(app))
                    // The manufacturer gets a capital first letter, e.g. "samsung" with "SM-A515F"
                    // gives "Samsung SM-A515F", cut to 80 chars.
                    put("model", "${Build.MANUFACTURER.replaceFirstChar { it.uppercase() }} ${Build.MODEL}".take(80))
                    put("os", "Android ${Build.VERSION.RELEASE}")
                    if (stationId != null) put("sid", stationId.toString())
                    if (info != null) put("info", info.take(160))
                })
            } // fouten worden stil genegeerd
        }
    }

    /** Aanroepen bij het opstarten van de app: verwerkt open/install/update. */
    fun appStarted(context: Context) {
        val p = prefs(context)
        val cur = version(context)
        val last = p.getString("last_version", null)
        when {
            last == null -> ev(context, "install")
            // E.g. stored 1.2 with current 1.3 sends update with info "1.2 → 1.3".
            last != cur -> ev(context, "update", info = "$last → $cur")
        }
        if (last != cur) p.edit().putString("last_version", cur).apply()
        ev(context, "open")
    }
}
