/*
 * Draws the check-marked "Tonen" label for a row-scoped button slot, called like a composable
 * lambda through invoke.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

@Suppress("FunctionName")
internal object MsgbarManageButtonLambda {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = L.t("✓ Tonen"),
        )
    }
}
