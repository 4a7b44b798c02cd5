/*
 * Fills the account drop-down with the listener's email as a muted caption, followed by items that
 * switch tab, open the statistics view through lstManage, or start a sync. The caller owns all
 * state holders and the coroutine scope, and this composable only writes to them.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.FavoritesManager
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.i18n.L

/** The drop-down menu body. */
@Composable
internal fun DropdownMenuEntries(
    tab: MutableIntState,
    lstScope: CoroutineScope,
    lstCtx: Context,
    vm: MainViewModel,
    lst: State<ListenerAccount.State>,
    lstMenu: MutableState<Boolean>,
    lstManage: MutableState<Boolean>,
) {
    // A null email still leaves an empty caption line in place.
    Text(
        lst.value.email ?: "",
        Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
        StColors.muted,
        style = MaterialTheme.typography.bodySmall,
    )
    // Every item closes the menu before acting. Tab indices used here are 0, 2, 4 and 6.
    DropdownMenuItem(
        text = { Text(L.t("Bibliotheek")) },
        onClick = {
            lstMenu.value = false
            tab.intValue = 0
        },
    )
    DropdownMenuItem(
        text = { Text(L.t("Mijn songs")) },
        onClick = {
            lstMenu.value = false
            tab.intValue = 2
        },
    )
    // Unlike the other navigation items, this one leaves tab unchanged and only raises lstManage.
    DropdownMenuItem(
        text = { Text(L.t("Mijn dj-statistieken")) },
        onClick = {
            lstMenu.value = false
            lstManage.value = true
        },
    )
    DropdownMenuItem(
        text = { Text(L.t("Sync")) },
        onClick = {
            lstMenu.value = false
            lstScope.launch {
                // The sync runs in lstScope after the menu has been closed. Only when cloudRead
                // returns true are the listener data merged and the view model refreshed, so a
                // failed read skips both steps and shows only the failure toast.
                if (cloudRead(lstCtx)) {
                    ListenerAccount.mergeListenerData(lstCtx)
                    // FavoritesManager.all is read after the merge, and that result is pushed to
                    // the view model before the success toast.
                    vm.setRemoteFavoritesAndRatings(FavoritesManager.all(lstCtx))
                    vm.toast(L.t("Gesynchroniseerd"))
                } else vm.toast(L.t("Sync mislukt"))
            }
        },
    )
    DropdownMenuItem(
        text = { Text(L.t("Mijn favorieten")) },
        onClick = {
            lstMenu.value = false
            tab.intValue = 4
        },
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text(L.t("Instellingen")) },
        onClick = {
            lstMenu.value = false
            tab.intValue = 6
        },
    )
}
