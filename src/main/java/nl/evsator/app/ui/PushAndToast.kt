package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.i18n.L

// Pushes the listener account to the server, then shows a confirmation toast.
internal suspend fun pushAndToast(context: Context, vm: MainViewModel) {
    ListenerAccount.push(context)
    // The toast runs only after push returns, so an exception from push skips it.
    vm.toast(L.t("Bewaard."))
}
