/*
 * Each getter returns a Material icon on every access. Back uses the auto-mirrored arrow, so it
 * flips in right-to-left layouts.
 */
package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.ui.graphics.vector.ImageVector

/** Icons shared by the top bars. */
object Ic {
    val Back: ImageVector get() = Icons.AutoMirrored.Filled.ArrowBack
    val Refresh: ImageVector get() = Icons.Filled.Refresh
}
