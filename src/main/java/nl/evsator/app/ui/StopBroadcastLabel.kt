/*
 * Module-visible RowScope content slot showing L.t's result for "⏹  Stop uitzending" in bold,
 * unlike the other labels here.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import nl.evsator.app.i18n.L

internal val StopBroadcastLabel: @Composable RowScope.() -> Unit = { Text(L.t("⏹  Stop uitzending"), fontWeight = FontWeight.Bold) }
