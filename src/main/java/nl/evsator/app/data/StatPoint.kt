/*
 * Serializable pair of an optional max and avg, each null when absent from the input.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StatPoint(val max: Int? = null, val avg: Double? = null)
