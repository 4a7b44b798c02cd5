/*
 * Renders a label that fills the available width and shows a minute count formatted through the
 * app's translation helper.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import nl.evsator.app.i18n.L

internal class MinutesLabel(private val m: Int) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // L.t fills the {0} placeholder with m.
        Text(
            text = L.t("{0} minuten", m),
            modifier = Modifier.fillMaxWidth()
        )
    }
}
