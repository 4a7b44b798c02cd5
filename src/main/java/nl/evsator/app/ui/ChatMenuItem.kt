/*
 * Chat message menu entry that closes the menu and then deletes the message for everyone in a
 * coroutine.
 */
package nl.evsator.app.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.cam.CamEngine
import nl.evsator.app.i18n.L

@Composable
internal fun ChatMenuItem(scope: CoroutineScope, msg: CamEngine.ChatMsg, menuFor: MutableState<CamEngine.ChatMsg?>) {
  TextButton(
    onClick = remember(scope, msg) { {
      // Clearing menuFor first hides the menu at once, before the suspending delete runs.
      menuFor.value = null
      scope.launch { deleteChatForEveryone(msg) }
    } },
    content = { Text(L.t("Voor iedereen verwijderen"), color = Color(0xFFFF8A8A)) },
  )
}
