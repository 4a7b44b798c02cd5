/*
 * Adapts a Station-based contentType lambda to an index: invoke reads items[anyIndex] and passes
 * that station on.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

internal class LogoRowItemsContentTypeWrapper(private val contentType: (Station) -> Any?, private val items: List<Station>) : (Int) -> Any? {
        override fun invoke(anyIndex: Int): Any? = contentType(items[anyIndex])
    }
