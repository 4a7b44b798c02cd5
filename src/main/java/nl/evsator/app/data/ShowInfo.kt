/*
 * Serializable show metadata whose getters build a display label and time range from optional,
 * possibly blank fields.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable
import nl.evsator.app.i18n.L

@Serializable
data class ShowInfo(
    val title: String? = null,
    val host: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    val day: String? = null,
) {
    /**
     * Null when title is blank; otherwise the title, followed by the translated host phrase when a
     * host is set.
     */
    val label: String? get() {
        val t = title?.takeIf { it.isNotBlank() } ?: return null
        val h = host?.takeIf { it.isNotBlank() }?.let { L.t("met {0}", it) }
        return listOfNotNull(t, h).joinToString(" ")
    }

    /**
     * start "07:00" and end "09:00" give "07:00–09:00"; a blank end returns start unchanged.
     */
    val time: String? get() = if (!start.isNullOrBlank() && !end.isNullOrBlank()) "$start–$end" else start
}
