/*
 * Settings row for the favourites camera alert, keeping its own Compose state seeded from Push and
 * writing each toggle back through Push.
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
internal fun LazyItemScope.CamAlertsSettingItem(context: Context) {
    // Camera-melding voor favorieten.
    var v by remember { mutableStateOf(Push.camAlerts(context)) }
    // Assigning v first redraws the row at once; because remember has no key, Push is read only on
    // first composition.
    SettingRow(
        L.t("Melding als een favoriet live gaat met de camera"),
        L.t("Direct een melding als je favoriete station of DJ de studiocam aanzet."),
        v,
        { v = it; Push.setCamAlerts(context, it) },
    )
}
