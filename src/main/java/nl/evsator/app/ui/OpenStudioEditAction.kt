/*
 * Calls onOpenStudio with base plus "/manage/edit?id=" and the stream id, and with an untranslated
 * title built from the stream name.
 */
package nl.evsator.app.ui

import nl.evsator.app.data.OwnerStream

class OpenStudioEditAction(private val onOpenStudio: (String, String) -> Unit, private val base: String, private val stream: OwnerStream) {
    operator fun invoke() { onOpenStudio("$base/manage/edit?id=${stream.id}", "✏️ ${stream.name}") }
}
