/*
 * Station is a serializable record of a radio station whose snake_case JSON keys map to camelCase
 * fields through SerialName, with defaults so that absent keys decode to null, false, zero or an
 * empty list. The getters in the body hold no state of their own and recompute display values from
 * those fields on every access.
 */
package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Station(
    val id: Int,
    val name: String,
    val slug: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("page_url") val pageUrl: String? = null,
    @SerialName("website_url") val websiteUrl: String? = null,
    @SerialName("request_url") val requestUrl: String? = null,
    val phone: String? = null,
    val city: String? = null,
    val fm: String? = null,
    val categories: List<String> = emptyList(),
    @SerialName("is_catalog") val isCatalog: Boolean = false,
    val kind: String? = null,
    @SerialName("server_type") val serverType: String? = null,
    @SerialName("is_online") val isOnline: Boolean = false,
    val listeners: Int? = null,
    val bitrate: Int? = null,
    val format: String? = null,
    val title: String? = null,
    val artist: String? = null,
    @SerialName("song_title") val songTitle: String? = null,
    @SerialName("art_url") val artUrl: String? = null,
    @SerialName("play_url") val playUrl: String? = null,
    @SerialName("direct_url") val directUrl: String? = null,

    // Stemmen + luisteraar-activiteit.
    val votes: Int = 0,
    @SerialName("votes_24h") val votes24h: Int = 0,
    @SerialName("votes_month") val votesMonth: Int = 0,
    @SerialName("listens_24h") val listens24h: Int = 0,
    @SerialName("next_vote_at") val nextVoteAt: Long? = null,
    @SerialName("top_rank") val topRank: Int? = null,
    @SerialName("checked_at") val checkedAt: String? = null,

    // Live-cam
    @SerialName("cam_live") val camLive: Boolean = false,
    @SerialName("cam_host") val camHost: String? = null,
    @SerialName("cam_caption") val camCaption: String? = null,
    @SerialName("cam_url") val camUrl: String? = null,
) {
    /** Nette samengevoegde artist/title-string (of null). */
    val nowPlaying: String?
        get() {
            // Both artist and songTitle must be non-blank to be joined, so artist "A" with
            // songTitle "B" yields "A – B"; otherwise a non-blank title is used, else null.
            if (!artist.isNullOrBlank() && !songTitle.isNullOrBlank()) {
                return "$artist – $songTitle"
            }
            if (!title.isNullOrBlank()) return title
            return null
        }

    /** "geheimezender" komt als categorie-naam in `categories` mee. */
    val isGz: Boolean get() = categories.any { it == "geheimezender" }

    /** Toon luisteraars-badge alleen voor eigen stations of GZ-leden. */
    val showListeners: Boolean get() = !isCatalog || isGz

    /** Telefoonnummer genormaliseerd voor WhatsApp (alleen cijfers, met landcode 31 i.p.v. leading 0). */
    val whatsAppNumber: String?
        get() {
            // Every non-digit is stripped, so "06-12345678" becomes "0612345678", and a null phone
            // becomes empty and returns null.
            val digits = (phone ?: "").filter { it.isDigit() }
            if (digits.isEmpty()) return null
            val normalized = when {
                // A "00" international prefix is only dropped, and this check must come before the
                // single-"0" case, which would otherwise match it; "0612345678" becomes
                // "31612345678".
                digits.startsWith("00") -> digits.drop(2)
                digits.startsWith("0") -> "31" + digits.drop(1)
                else -> digits
            }
            // A result shorter than 8 digits gives null.
            return if (normalized.length >= 8) normalized else null
        }

    val qualityLabel: String?
        get() {
            // A blank format and a bitrate of zero or less are left out, so "mp3" with 128 gives
            // "MP3 · 128 kbps", and with neither part present the label is null.
            val f = format?.uppercase()?.takeIf { it.isNotBlank() }
            val b = bitrate?.takeIf { it > 0 }?.let { "$it kbps" }
            val parts = listOfNotNull(f, b)
            return if (parts.isEmpty()) null else parts.joinToString(" · ")
        }
}
