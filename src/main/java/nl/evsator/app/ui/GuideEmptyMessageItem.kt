/*
 * Shows one centered message in the guide list when it has no programmes, and picks the text from
 * the two shared filter flags.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import nl.evsator.app.i18n.L

internal class GuideEmptyMessageItem(
    private val onlyBells: MutableState<Boolean>,
    private val onlyFavs: MutableState<Boolean>,
) {

    @Composable
    fun LazyItemScope.Content() {
        CenterMessage(
            when {
                // Bells are checked first, so the reminders message wins when both filters are on.
                onlyBells.value -> L.t("Je hebt nog geen herinneringen. Tik op het belletje bij een programma.")
                onlyFavs.value -> L.t("Je favorieten hebben de komende 24 uur geen programma's in de gids.")
                else -> L.t("Nog geen programma's in de gids.")
            }
        )
    }
}
