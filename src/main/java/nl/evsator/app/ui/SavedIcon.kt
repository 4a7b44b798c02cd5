/*
 * Shows a filled star for a saved song and an outlined star in StColors.muted otherwise.
 */
package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import nl.evsator.app.i18n.L

/** Ster-icoon dat toont of het nummer is bewaard. */
class SavedIcon(private val isSaved: Boolean) {
    @Composable
    operator fun invoke() {
        // The content description is the same for both states; only the image and the tint change
        // with isSaved.
        Icon(
            imageVector = if (isSaved) Icons.Filled.Star else Icons.Filled.StarBorder,
            contentDescription = L.t("Bewaren"),
            tint = if (isSaved) Color(0xFFFACC15) else StColors.muted
        )
    }
}
