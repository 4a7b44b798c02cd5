/*
 * Composes one loved-song row: the song at the given lazy-list index is taken from items and
 * passed to LovedRow.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.evsator.app.data.LovedSong

class LovedSongItemContent(
    private val items: List<LovedSong>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val song: LovedSong = items[index]
        LovedRow(song)
    }
}
