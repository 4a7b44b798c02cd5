package nl.evsator.app.data

import android.content.Context
import java.util.Calendar
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import nl.evsator.app.i18n.L

/**
 * Luisteraar-badges, alleen op dit toestel (prefs "badges"), plus de sync-map voor het account.
 * days = luisterdagen (lokale dagnummers), stations = beluisterde station-ids,
 * loyal = "sid@dag"-paren, votes = aantal stemmen, night/early = ooit tussen 0-5 / 5-7 uur geluisterd.
 */
object Badges {
    private val _state = MutableStateFlow(BadgeState())
    val state: StateFlow<BadgeState> = _state

    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("badges", Context.MODE_PRIVATE)
    private fun set(c: Context, k: String): Set<String> = prefs(c).getStringSet(k, null).orEmpty()

    /** Local day number: days since 1970 in this time zone. */
    private fun today(): Long {
        val now = System.currentTimeMillis()
        return (now + TimeZone.getDefault().getOffset(now)) / 86_400_000L
    }

    /** Reads the stored counters and publishes the badge state. */
    fun load(c: Context) {
        val days = set(c, "days").mapNotNull { it.toLongOrNull() }.toSortedSet()
        val today = today()
        // Current streak: consecutive days up to today, or up to yesterday while today is still open.
        var d = if (today in days) today else today - 1
        var streak = 0
        while (d in days) { streak++; d-- }
        // Longest run ever, so a streak badge stays earned after a gap.
        var best = 0; var run = 0; var prev = Long.MIN_VALUE
        for (x in days) { run = if (x == prev + 1) run + 1 else 1; best = maxOf(best, run); prev = x }
        val stations = set(c, "stations").size
        val loyal = set(c, "loyal").groupingBy { it.substringBefore('@') }.eachCount().values.maxOrNull() ?: 0
        val p = prefs(c)
        val votes = p.getInt("votes", 0)
        val night = if (p.getBoolean("night", false)) 1 else 0
        val early = if (p.getBoolean("early", false)) 1 else 0
        _state.value = BadgeState(
            streak = streak,
            listenedToday = today in days,
            badges = listOf(
                Badge("week", "🔥", L.t("Weekreeks"), L.t("7 dagen op rij luisteren"), best, 7),
                Badge("month", "🏆", L.t("Maandreeks"), L.t("30 dagen op rij luisteren"), best, 30),
                Badge("explorer", "🧭", L.t("Ontdekker"), L.t("10 verschillende stations"), stations, 10),
                Badge("world", "🌍", L.t("Wereldreiziger"), L.t("25 verschillende stations"), stations, 25),
                Badge("voter", "🗳️", L.t("Stemmer"), L.t("10 keer gestemd"), votes, 10),
                Badge("loyal", "💛", L.t("Trouwe fan"), L.t("Op 7 dagen naar hetzelfde station"), loyal, 7),
                Badge("early", "🐦", L.t("Vroege vogel"), L.t("Luisteren tussen 5:00 en 7:00"), early, 1),
                Badge("night", "🦉", L.t("Nachtuil"), L.t("Luisteren tussen 0:00 en 5:00"), night, 1),
            ),
        )
    }

    /** One listen (a station started playing); sid 0 counts only the day. */
    fun recordListen(c: Context, sid: Int) {
        val day = today()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val e = prefs(c).edit().putStringSet("days", set(c, "days") + day.toString())
        if (sid > 0) {
            e.putStringSet("stations", set(c, "stations") + sid.toString())
            e.putStringSet("loyal", set(c, "loyal") + "$sid@$day")
        }
        if (hour < 5) e.putBoolean("night", true) else if (hour < 7) e.putBoolean("early", true)
        e.apply()
        load(c)
    }

    /** One vote that counted. */
    fun recordVote(c: Context) {
        prefs(c).edit().putInt("votes", prefs(c).getInt("votes", 0) + 1).apply()
        load(c)
    }

    /** The counters as strings, for the listener-account sync blob ("badges"). */
    fun syncExport(c: Context): Map<String, String> {
        val p = prefs(c)
        return mapOf(
            "days" to set(c, "days").joinToString(","),
            "stations" to set(c, "stations").joinToString(","),
            "loyal" to set(c, "loyal").joinToString(","),
            "votes" to p.getInt("votes", 0).toString(),
            "night" to if (p.getBoolean("night", false)) "1" else "0",
            "early" to if (p.getBoolean("early", false)) "1" else "0",
        )
    }

    /** Merges a pulled blob: sets are joined, votes take the higher count, flags stay on once set. */
    fun syncImport(c: Context, m: Map<String, String>) {
        val p = prefs(c)
        fun csv(k: String) = m[k].orEmpty().split(',').filter { it.isNotBlank() }.toSet()
        p.edit()
            .putStringSet("days", set(c, "days") + csv("days"))
            .putStringSet("stations", set(c, "stations") + csv("stations"))
            .putStringSet("loyal", set(c, "loyal") + csv("loyal"))
            .putInt("votes", maxOf(p.getInt("votes", 0), m["votes"]?.toIntOrNull() ?: 0))
            .putBoolean("night", p.getBoolean("night", false) || m["night"] == "1")
            .putBoolean("early", p.getBoolean("early", false) || m["early"] == "1")
            .apply()
        load(c)
    }
}
