/*
 * Tap-vibration settings row whose switch state lives in the composable, read once from Haptics
 * and saved back to Haptics on each change.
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
internal fun LazyItemScope.HapticsSettingItem(context: Context) {
    // Trillen bij tikken
    var v by remember { mutableStateOf(Haptics.enabled(context)) }
    // Setting both keeps the switch and Haptics in step.
    SettingRow(
        L.t("Trillen bij tikken"),
        L.t("Kort trilletje bij duimpjes, favorieten en bewaren."),
        v,
        { v = it; Haptics.setEnabled(context, it) },
    )
}
