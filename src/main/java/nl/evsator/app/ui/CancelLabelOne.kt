/*
 * Composable RowScope content slot that shows, as a single Text, whatever L.t returns for
 * "Annuleren".
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

private val CancelLabelOne: @Composable RowScope.() -> Unit = { Text(L.t("Annuleren")) }
