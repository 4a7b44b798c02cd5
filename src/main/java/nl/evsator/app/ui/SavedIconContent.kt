package nl.evsator.app.ui

import androidx.compose.runtime.Composable

/** Ster-icoon (bewaard of niet) voor een regel in de geschiedenis. */
@Composable
fun SavedIconContent(isSaved: Boolean) = SavedIcon(isSaved)()
