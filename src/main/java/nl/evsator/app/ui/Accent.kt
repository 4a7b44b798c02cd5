package nl.evsator.app.ui

import androidx.compose.ui.graphics.Color

/** A named accent colour set. */
data class Accent(val name: String, val main: Color, val light: Color, val container: Color, val onMain: Color)
