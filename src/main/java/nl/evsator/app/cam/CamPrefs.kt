/*
 * Stores the camera settings in the private "camlive" SharedPreferences file, one getter and one
 * setter per setting. Getters supply defaults such as the front camera, quality 480, auto and
 * countdown on, and an empty caption. Setters write with apply, which persists asynchronously.
 */
package nl.evsator.app.cam

import android.content.Context

/** Simpele persistentie van de camera-instellingen in SharedPreferences. */
object CamPrefs {
    private fun sp(c: Context) =
        c.applicationContext.getSharedPreferences("camlive", Context.MODE_PRIVATE)

    /** Geselecteerde station-ids per rol. */
    fun stations(c: Context, role: String): Set<Int> =
        sp(c).getStringSet("stations_$role", emptySet())!!
            .mapNotNull { it.toIntOrNull() }.toSet()

    /**
     * Ids are stored as strings under a role-specific key, and stations() drops any entry that no
     * longer parses as an integer.
     */
    fun saveStations(c: Context, role: String, ids: Set<Int>) {
        sp(c).edit().putStringSet("stations_$role", ids.map { it.toString() }.toSet()).apply()
    }

    /** Onthouden dj-profiel-id; null als er geen is opgeslagen. */
    fun asDj(c: Context): Int? = sp(c).getInt("as_dj", 0).takeIf { it > 0 }
    /**
     * Null is written as 0, which asDj reads back as null; any stored id of zero or below also
     * reads as null.
     */
    fun saveAsDj(c: Context, id: Int?) {
        sp(c).edit().putInt("as_dj", id ?: 0).apply()
    }

    fun front(c: Context) = sp(c).getBoolean("front", true)
    fun saveFront(c: Context, v: Boolean) { sp(c).edit().putBoolean("front", v).apply() }

    fun quality(c: Context) = sp(c).getInt("quality", 480)
    fun saveQuality(c: Context, v: Int) { sp(c).edit().putInt("quality", v).apply() }

    fun auto(c: Context) = sp(c).getBoolean("auto", true)
    fun saveAuto(c: Context, v: Boolean) { sp(c).edit().putBoolean("auto", v).apply() }

    /** Eigen onderschrift voor de uitzending. */
    fun caption(c: Context): String = sp(c).getString("caption", "")!!
    fun saveCaption(c: Context, v: String) { sp(c).edit().putString("caption", v).apply() }

    fun countdown(c: Context) = sp(c).getBoolean("countdown", true)
    fun saveCountdown(c: Context, v: Boolean) { sp(c).edit().putBoolean("countdown", v).apply() }
}
