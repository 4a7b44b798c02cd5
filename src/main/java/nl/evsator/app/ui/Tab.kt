package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.ui.graphics.vector.ImageVector
import nl.evsator.app.i18n.L

/** One main tab: its route, label and icon. */
data class Tab(val route: String, val label: String, val icon: ImageVector) {
    companion object {
        /** The start tab. */
        val Stations = Tab("stations", L.t("Ontdek"), Icons.Filled.Explore)
    }
}
