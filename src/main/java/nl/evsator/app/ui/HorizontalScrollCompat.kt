/*
 * Gives each composed element its own remembered state for horizontal scrolling.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

private fun Modifier.horizontalScrollCompat(): Modifier =
  composed { horizontalScroll(rememberScrollState()) }
