/*
 * Maps a lazy-list index to a key by applying key to that song in items.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.LovedSong

class ItemKeyFunction(
    private val key: Function1<LovedSong, Any>,
    private val items: List<LovedSong>,
) : Function1<Int, Any> {
    override fun invoke(value: Int): Any {
        return this.key(this.items[value])
    }
}
