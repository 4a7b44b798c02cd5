/*
 * Composable RowScope content slot that renders one Text holding the result of L.t for
 * "Annuleren".
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import nl.evsator.app.i18n.L

private val CancelLabelTwo: @Composable RowScope.() -> Unit = { Text(L.t("Annuleren")) }
