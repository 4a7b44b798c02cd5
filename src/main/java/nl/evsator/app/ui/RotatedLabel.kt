/*
 * Module-visible RowScope content slot showing one Text from L.t for "✓ Gedraaid", symbol
 * included.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

internal val RotatedLabel: @Composable RowScope.() -> Unit = { Text(L.t("✓ Gedraaid")) }
