/*
 * A tap on this row launches the system request for the notification permission.
 */
package nl.evsator.app.ui

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import nl.evsator.app.i18n.L

/** Setup row that asks for the POST_NOTIFICATIONS permission. */
@Composable
internal fun NotifPermissionRow(notifPerm: ManagedActivityResultLauncher<String, Boolean>) {
  // The lambda is remembered per launcher. The result of the request goes to the launcher's own
  // registered callback, not to this row.
  CheckRow("🔔", L.t("Meldingen toestaan"), L.t("Dan zie je \"Je bent live\" en kun je stoppen vanuit de melding."), remember(notifPerm) { { notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS) } })
}
