package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.data.ListenerAccount

/** Logs the listener out and closes the dialog. */
internal class ListenerManageLogout(
    private val context: Context,
    private val onClose: () -> Unit,
) { suspend operator fun invoke() {
    // If logout throws, onClose is skipped and the dialog stays open.
    ListenerAccount.logout(context)
    onClose()
} }
