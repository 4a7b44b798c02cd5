/*
 * Serializable result record carrying a success flag, optional error, day span, two counts, and
 * country and city lists.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding fills any key missing from the input.
 */
@Serializable
data class ListenerMap(
    val ok: Boolean = false,
    val error: String? = null,
    val days: Int = 30,
    val total: Int = 0,
    val located: Int = 0,
    val countries: List<MapCountry> = emptyList(),
    val cities: List<MapCity> = emptyList()
)
