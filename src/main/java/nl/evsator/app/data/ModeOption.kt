/*
 * Serializable key-label pair; neither field has a default, so decoding needs both keys.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ModeOption(val key: String, val label: String)
