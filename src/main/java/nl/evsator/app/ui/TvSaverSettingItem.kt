/*
 * TV screensaver row kept in local Compose state, seeded from TvPrefs.saver and persisted with
 * TvPrefs.setSaver on each toggle.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import nl.evsator.app.i18n.L

@Composable
internal fun LazyItemScope.TvSaverSettingItem(context: Context) {
    // Screensaver op tv.
    var v by remember { mutableStateOf(TvPrefs.saver(context)) }
    // Updating v before saving gives instant feedback; since remember is unkeyed, TvPrefs is
    // consulted only when the item first composes.
    SettingRow(
        L.t("Screensaver op tv"),
        L.t("Na 2 minuten niets doen: de hoes en titel groot in beeld, langzaam bewegend tegen inbranden."),
        v,
        { v = it; TvPrefs.setSaver(context, it) },
    )
}
