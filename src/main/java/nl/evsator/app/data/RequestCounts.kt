/*
 * Serializable new, played and rejected counts; any field missing from the input decodes as zero.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestCounts(val new: Int = 0, val played: Int = 0, val rejected: Int = 0)
