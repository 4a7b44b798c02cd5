/*
 * Composable RowScope content slot rendering one Text with what L.t returns for "Toestemming
 * geven".
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

private val GrantPermissionLabel: @Composable RowScope.() -> Unit = { Text(L.t("Toestemming geven")) }
