/*
 * Module-visible RowScope content slot showing one Text built from L.t for "Weghalen".
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

internal val RemoveLabel: @Composable RowScope.() -> Unit = { Text(L.t("Weghalen")) }
