package nl.evsator.app.ui

import android.content.Context

/** Shares one recent-track line through the system share sheet. */
internal class ShareLineAction(
    private val context: Context,
    private val line: String,
) : () -> Unit {
    override fun invoke() {
        Links.share(context, line)
    }
}
