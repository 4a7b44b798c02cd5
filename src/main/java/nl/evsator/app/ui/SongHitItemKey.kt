/*
 * Turns a per-hit key function into an index-based one via items[index].
 */
package nl.evsator.app.ui

import nl.evsator.app.data.SongHit

class SongHitItemKey(
    private val key: (SongHit) -> Any,
    private val items: List<SongHit>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
