/*
 * Geheimezender new-station alert row: local state starts from Push.gzAlerts, and each toggle
 * updates it and saves via Push.setGzAlerts.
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
import nl.evsator.app.push.Push

@Composable
internal fun LazyItemScope.GzAlertsSettingItem(context: Context) {
    // Push-melding bij een nieuwe Geheimezender-zender.
    var v by remember { mutableStateOf(Push.gzAlerts(context)) }
    // Local state changes before the save so the switch flips at once; changes made elsewhere
    // appear only when the item re-enters composition.
    SettingRow(
        L.t("Melding bij een nieuwe Geheimezender-zender"),
        L.t("Direct een melding als er een nieuwe piratenstream bij Geheimezender hits bijkomt."),
        v,
        { v = it; Push.setGzAlerts(context, it) },
    )
}
