/*
 * Renders the confirm button of a two-step login dialog: step 1 requests a code for the entered
 * e-mail, other steps call verify. The caller owns all the state, and busy disables the button
 * while a request runs.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.i18n.L

@Composable
internal fun LoginDialogContent(
    scope: CoroutineScope,
    context: Context,
    onClose: () -> Unit,
    busy: MutableState<Boolean>,
    step: MutableState<Int>,
    err: MutableState<String?>,
    email: MutableState<String>,
    code: MutableState<String>,
) {
    TextButton(
        onClick = {
            if (step.value == 1) {
                // Setting busy before launching disables the button at once, so a second tap
                // cannot start another request.
                busy.value = true; err.value = null
                scope.launch {
                    val e = ListenerAccount.sendCode(context, email.value)
                    // The step moves to 2 only when sendCode returns null; otherwise the returned
                    // error stays in err.
                    err.value = e; busy.value = false; if (err.value == null) step.value = 2
                }
            } else {
                verify(scope, busy, err, context, onClose, email, code)
            }
        },
        enabled = !busy.value,
    ) {
        Text(if (busy.value) L.t("Even geduld…")
            else if (step.value==1) L.t("Stuur code") else L.t("Inloggen"))
    }
}
