package nl.evsator.app.i18n

import android.app.Activity
import android.content.Context
import android.content.Intent
import java.util.Locale

/** App language: the stored choice ("auto" or a code from LANGS) and the resolved language
 *  used for lookups. Switching relaunches the app. */
object L {
    val LANGS = linkedMapOf("nl" to "Nederlands", "en" to "English", "de" to "Deutsch")

    /**
     * Resolved from the device locale until init runs.
     */
    @Volatile var lang: String = fromLocale(); private set
    @Volatile var choice: String = "auto"; private set

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("lang", Context.MODE_PRIVATE)

    private fun fromLocale(): String {
        val l = Locale.getDefault().language.lowercase()
        return when { l == "nl" -> "nl"; l == "de" -> "de"; else -> "en" }
    }

    fun init(context: Context) {
        choice = prefs(context).getString("choice", "auto") ?: "auto"
        // "auto" or any code missing from LANGS falls back to the device locale, which maps to nl,
        // de or else en.
        lang = if (choice in LANGS) choice else fromLocale()
    }

    fun set(activity: Activity, newChoice: String) {
        // commit, not apply: the write must reach disk before exit(0) ends the process.
        prefs(activity).edit().putString("choice", newChoice).commit()
        init(activity)
        // Start a fresh task from the launch intent, then end this process.
        val relaunch = activity.packageManager.getLaunchIntentForPackage(activity.packageName)
            ?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        relaunch?.let { activity.startActivity(it) }
        activity.finish()
        Runtime.getRuntime().exit(0)
    }

    /** Looks up the Dutch source text in the active language's table (falling back to the text
     *  itself) and fills in the {0}, {1}, ... placeholders. */
    fun t(nl: String, vararg args: Any?): String {
        val dict = when (lang) { "en" -> EN; "de" -> DE; else -> null }
        var s = dict?.get(nl) ?: nl
        // Placeholders are replaced in index order, so t("{0} van {1}", 3, 10) gives "3 van 10" in
        // Dutch; a null argument becomes "null".
        args.forEachIndexed { i, v -> s = s.replace("{$i}", v?.toString() ?: "null") }
        return s
    }
}
