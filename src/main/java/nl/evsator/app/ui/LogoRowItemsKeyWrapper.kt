/*
 * Turns a Station-based key lambda into an index lookup: invoke reads items[anyIndex] and passes
 * it to key.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.Station

internal class LogoRowItemsKeyWrapper(private val key: (Station) -> Any?, private val items: List<Station>) : (Int) -> Any? {
        override fun invoke(anyIndex: Int): Any? = key(items[anyIndex])
    }
