/*
 * Puts the given line on the system clipboard as plain text labelled "track". It can be passed
 * wherever a no-argument callback is expected.
 */
package nl.evsator.app.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/** Copies one recent-track line to the clipboard. */
internal class CopyLineAction(
    private val context: Context,
    private val line: String,
) : () -> Unit {
    override fun invoke() {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("track", line))
    }
}
