/*
 * Adapts a per-hit content-type function to the index-based form lazy lists take.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.SongHit

class SongHitItemContentType(
    private val contentType: (SongHit) -> Any?,
    private val items: List<SongHit>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
