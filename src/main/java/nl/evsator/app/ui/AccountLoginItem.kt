/*
 * Shows the maker login choice and writes "user" or "dj" into the shared loginKind state,
 * depending on which login was picked.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.AccountLoginItem(loginKind: MutableState<String>) {
    MakerLogin(
        onOwnerLogin = { loginKind.value = "user" },
        onDjLogin = { loginKind.value = "dj" },
    )
}
