/*
 * Serializable holder for viewers, since and host; keys missing from the input decode to zero or
 * null.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class StatCam(
  val viewers: Int = 0,
  val since: Long = 0L,
  val host: String? = null,
)
