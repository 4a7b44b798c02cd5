/*
 * Serializable map-country record; every field has a default, so decoding tolerates missing keys.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class MapCountry(
    val cc: String = "",
    val name: String = "",
    val n: Int = 0,
)
