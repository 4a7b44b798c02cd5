package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.evsator.app.data.DjInfo
import nl.evsator.app.data.UserInfo
import nl.evsator.app.i18n.L

/** Kopblok van het account: gebruikersnaam (of dj-naam) plus de rol-regels. */
class AccountHeaderItem(
    private val user: UserInfo?,
    private val djInfo: DjInfo?,
) {
    /**
     * Beide subregels (klant/beheerder + Deejay) gaan samen als lijst naar [CompactHeader];
     * ontbrekende regels vallen weg.
     */
    @Composable
    fun LazyItemScope.invoke() {
        // The user name takes precedence over the dj name when both exist.
        val username = user?.username ?: djInfo?.name ?: ""
        val subtitleBits = listOfNotNull(
            when {
                // Admin is tested first, so an admin gets Beheerder only, never Klant as well.
                user?.isAdmin == true -> L.t("Beheerder")
                user != null -> L.t("Klant")
                else -> null
            },
            djInfo?.let { L.t("Deejay {0}", it.name) },
        )
        CompactHeader(username, subtitleBits)
    }
}
