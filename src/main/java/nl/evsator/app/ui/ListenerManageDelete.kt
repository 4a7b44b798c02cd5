package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.data.ListenerAccount

/** Deletes the listener account and closes the dialog. */
internal class ListenerManageDelete(
    private val context: Context,
    private val onClose: () -> Unit,
) { suspend operator fun invoke() {
    ListenerAccount.deleteAccount(context)
    // Runs only after deleteAccount returns; an exception keeps the dialog open.
    onClose()
} }
