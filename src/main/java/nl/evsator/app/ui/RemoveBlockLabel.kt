/*
 * Module-visible RowScope content slot, fitting a Material 3 button, showing L.t's result for
 * "Weghalen + 1 uur blokkeren".
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

internal val RemoveBlockLabel: @Composable RowScope.() -> Unit = { Text(L.t("Weghalen + 1 uur blokkeren")) }
