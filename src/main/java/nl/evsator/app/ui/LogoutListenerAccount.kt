/*
 * Signs out the listener account via ListenerAccount.logout, suspending until done.
 */
package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.data.ListenerAccount

private suspend fun logoutListenerAccount(context: Context) {
    ListenerAccount.logout(context)
}
