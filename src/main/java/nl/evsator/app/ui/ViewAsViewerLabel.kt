/*
 * Module-visible RowScope content slot rendering one Text from what L.t returns for "Bekijk als
 * kijker".
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

internal val ViewAsViewerLabel: @Composable RowScope.() -> Unit = { Text(L.t("Bekijk als kijker")) }
