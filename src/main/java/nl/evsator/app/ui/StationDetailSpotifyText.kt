/*
 * Renders the fixed Spotify label in StColors.live without L.t, so the literal text never changes
 * with locale.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object `StationDetailSpotifyText` {
    @Composable
    operator fun RowScope.invoke() {
        Text("Spotify", color = StColors.live)
    }

}
