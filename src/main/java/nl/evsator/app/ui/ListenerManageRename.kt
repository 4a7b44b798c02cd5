package nl.evsator.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.i18n.L

/** Renames the listener; shows the returned error or a saved message. */
internal class ListenerManageRename(
    private val context: Context,
    private val name: MutableState<String>,
    private val msg: MutableState<String>,
) { suspend operator fun invoke() {
    val error = ListenerAccount.rename(context, name.value)
    // A null error means the rename succeeded; any returned error text is shown unchanged.
    msg.value = error ?: L.t("Opgeslagen.")
} }
