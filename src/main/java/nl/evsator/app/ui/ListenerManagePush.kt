package nl.evsator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.i18n.L

/** Pushes the listener data and shows a stored message. */
internal class ListenerManagePush(
    private val context: Context,
    private val msg: MutableState<String>,
) { suspend operator fun invoke() {
    ListenerAccount.push(context)
    // Set only after push returns; an exception from push skips this message.
    msg.value = L.t("Bewaard.")
} }
