/*
 * Serializable holder for up and down counts; keys missing from the input decode to false, null or
 * zero.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class SongThumb(
  val ok: Boolean = false,
  val song: String? = null,
  val up: Int = 0,
  val down: Int = 0,
  val mine: Int = 0,
  val error: String? = null,
)
