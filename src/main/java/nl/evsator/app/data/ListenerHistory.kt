/*
 * Serializable holder of string labels and nullable listener counts, each list empty when absent
 * from input.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ListenerHistory(
    val labels: List<String> = emptyList(),
    val listeners: List<Int?> = emptyList(),
)
