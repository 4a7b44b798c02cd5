package nl.evsator.app.data

import kotlinx.serialization.Serializable

/** Één stad op de kaart. */
@Serializable
data class MapCity(
    val city: String = "",
    val cc: String = "",
    val n: Int = 0,
)
