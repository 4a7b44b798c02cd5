/*
 * Shares a translated listen message that contains the stream name and a full link, built from
 * base and a path.
 */
package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.data.OwnerStream
import nl.evsator.app.i18n.L

class ShareStreamAction(private val base: String, private val stream: OwnerStream, private val context: Context) {
    /**
     * A non-blank slug gives "/s/<slug>", while a null or blank slug falls back to
     * "/public_stream?id=<id>".
     */
    operator fun invoke() { val path = stream.slug?.takeIf { it.isNotBlank() }?.let { "/s/$it" } ?: "/public_stream?id=${stream.id}"; Links.share(context, L.t("📻 Luister naar {0} op EvsaTor: {1}", stream.name, base + path)) }
}
