/*
 * Renders the fixed YT label in StColors.down without L.t, so the literal text never changes with
 * locale.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `StationDetailYtText` {
    @Composable
    operator fun RowScope.invoke() {
        Text("YT", color = StColors.down)
    }

}
