/*
 * Publishes up to three launcher shortcuts, each opening MainActivity with a "play_station" extra,
 * for the last station and then favorites.
 */
package nl.evsator.app.ui

import android.content.Context
import android.content.Intent
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import nl.evsator.app.MainActivity
import nl.evsator.app.R
import nl.evsator.app.data.Station

object AppShortcuts {
    fun update(c: Context, last: Station?, favorites: List<Station>) {
        // Any exception from the shortcut calls is swallowed, so update never throws to its
        // caller.
        runCatching {
            // Last played station first, then the favorites without it, at most three.
            val stations = (listOfNotNull(last) + favorites.filter { last == null || it.id != last.id }).take(3)
            // The platform limit minus one: a limit of 4 gives 3, and a limit of 1 gives 0, which
            // the next line raises to 1.
            val maxVisible = ShortcutManagerCompat.getMaxShortcutCountPerActivity(c).coerceAtLeast(1) - 1
            val shortcuts = stations.take(maxVisible.coerceAtLeast(1)).mapIndexed { i, s ->
                val intent = Intent(c, MainActivity::class.java).setAction(Intent.ACTION_VIEW).putExtra("play_station", s.id).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                // The ID comes from the station id, so the same station keeps the same shortcut
                // across updates.
                ShortcutInfoCompat.Builder(c, "station_${s.id}")
                    .setShortLabel(s.name.take(24))
                    .setLongLabel((if (i == 0 && last != null) "▶ " else "♥ ") + s.name.take(40))
                    .setIcon(IconCompat.createWithResource(c, R.drawable.ic_notification))
                    .setIntent(intent)
                    .setRank(i)
                    .build()
            }
            // Replaces the whole dynamic shortcut set, so stations no longer in the list lose
            // their shortcuts.
            ShortcutManagerCompat.setDynamicShortcuts(c, shortcuts)
        }
    }
}
