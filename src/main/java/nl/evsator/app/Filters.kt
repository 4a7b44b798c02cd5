/*
 * Holds the list's filter settings; each instance built without a mixSeed draws a new random one,
 * while copy() keeps the existing seed.
 */
package nl.evsator.app

import kotlin.random.Random

data class Filters(
    val query: String = "",
    val onlyLive: Boolean = false,
    val onlyFavorites: Boolean = false,
    val category: String? = null,
    val sort: SortMode = SortMode.MIX,
    val mixSeed: Long = Random.nextLong(),
)
