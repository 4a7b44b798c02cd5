/*
 * Calls onOpenStudio with base plus "/manage/deejays?id=" and the stream id, and with a translated
 * title filled in with the stream name.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.OwnerStream
import nl.evsator.app.i18n.L

class OpenStudioDeejaysAction(private val onOpenStudio: (String, String) -> Unit, private val base: String, private val stream: OwnerStream) {
    operator fun invoke() { onOpenStudio("$base/manage/deejays?id=${stream.id}", L.t("🎧 Deejays · {0}", stream.name)) }
}
