/*
 * Orders stations alphabetically by name, ignoring case; Locale.ROOT keeps lowercasing independent
 * of device language.
 */
package nl.evsator.app

import java.util.Locale
import nl.evsator.app.data.Station

private object NameComparator : Comparator<Station> {
    override fun compare(a: Station, b: Station): Int =
        a.name.lowercase(Locale.ROOT).compareTo(b.name.lowercase(Locale.ROOT))
}
