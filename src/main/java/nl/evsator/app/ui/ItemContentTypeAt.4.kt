package nl.evsator.app.ui

import nl.evsator.app.data.Station

/** `contentType`-provider per index: geeft het contenttype van het station op de gegeven index. */
internal class ItemContentTypeAt(
    private val contentType: (Station) -> Any?,
    private val items: List<Station>,
) : (Int) -> Any? {
    /**
     * The list is indexed on each call, so the index must be below items.size.
     */
    override fun invoke(`index`: kotlin.Int): Any? = contentType(items[index])
}
