package nl.evsator.app.ui

import android.content.Context

/** TV saver preference, stored in the "extras" shared preferences. */
object TvPrefs {
    /**
     * Returns false until setSaver has stored a value.
     */
    fun saver(c: Context) = c.getSharedPreferences("extras", Context.MODE_PRIVATE).getBoolean("tv_saver", false)
    fun setSaver(c: Context, on: Boolean) =
        c.getSharedPreferences("extras", Context.MODE_PRIVATE).edit().putBoolean("tv_saver", on).apply()
}
