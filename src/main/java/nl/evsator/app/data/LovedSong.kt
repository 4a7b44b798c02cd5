/*
 * Serializable ranked-song record whose fields all default, so missing keys decode as zero or
 * empty.
 */
package nl.evsator.app.data

import kotlinx.serialization.Serializable

@Serializable
data class LovedSong(val rank: Int = 0, val song: String = "", val artist: String = "", val title: String = "", val up: Int = 0, val down: Int = 0, val stations: Int = 0)
