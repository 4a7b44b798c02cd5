package nl.evsator.app.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One main tab: its route, label and icon. */
data class Tab(val route: String, val label: String, val icon: ImageVector)
