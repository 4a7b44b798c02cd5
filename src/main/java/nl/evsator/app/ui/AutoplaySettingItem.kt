/*
 * Shows a switch row that reads and writes the "autoplay_station" flag in the private "extras"
 * preferences. A Compose state mirrors the stored flag, so a toggle updates the row at once while
 * the new value is saved in the background by apply.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import nl.evsator.app.i18n.L

internal class AutoplaySettingItem(private val context: Context) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                // Extra's
                val extrasPrefs = androidx.compose.runtime.remember { context.getSharedPreferences("extras", Context.MODE_PRIVATE) }
                // When the key has never been written, the flag defaults to true. Because of
                // remember, it is read only once while this item stays composed.
                var autoplay by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf(extrasPrefs.getBoolean("autoplay_station", true)) }
                SettingRow(
                    title = L.t("Station meteen afspelen"),
                    sub = L.t("Als je een station opent, begint het direct te spelen."),
                    checked = autoplay,
                    onChange = { autoplay = it; extrasPrefs.edit().putBoolean("autoplay_station", it).apply() }
                )
    }
}
