/*
 * Turns a per-song content-type function into an index-based one by looking up items[index] first.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.LovedSong

class ItemContentTypeFunction(
    private val contentType: Function1<LovedSong, Any?>,
    private val items: List<LovedSong>,
) : Function1<Int, Any?> {
    override fun invoke(value: Int): Any? {
        return this.contentType(items[value])
    }
}
