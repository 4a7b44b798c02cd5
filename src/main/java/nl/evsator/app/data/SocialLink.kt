/*
 * Serializable link holding a key, label and URL; fields missing from the input decode as empty
 * strings.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SocialLink(
    val key: String = "",
    val label: String = "",
    val url: String = ""
)
