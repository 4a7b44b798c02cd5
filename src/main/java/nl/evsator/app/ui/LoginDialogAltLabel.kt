package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import nl.evsator.app.i18n.L

/** Label of the secondary login button: change e-mail on the code step, otherwise cancel. */
@Composable
internal fun RowScope.LoginDialogAltLabel(step: MutableState<Int>) {
    Text(
        if (step.value == 2) {
            L.t("Ander e-mailadres")
        } else {
            L.t("Annuleren")
        },
    )
}
