/*
 * Supplies the retry label as RowScope content, to pass as a button's content slot.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

object RetryButtonLabel {
    @Composable
    operator fun RowScope.invoke() {
        Text(L.t("Opnieuw proberen"))
    }
}
