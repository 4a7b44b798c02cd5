/*
 * Builds the account tab's menu card for a logged-in customer as a rounded surface holding a
 * column of MenuRow entries. Each row only calls a callback passed in by the caller or sets a flag
 * on the view model, so no state is owned here. Which rows appear depends on the owner response's
 * streams, the account's admin flag and whether djInfo is present.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.Account
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.DjInfo
import nl.evsator.app.data.OwnerResponse
import nl.evsator.app.i18n.L

/**
 * The alert label reads rqAlerts.value, but this composable never writes it; the change goes
 * through toggleRqAlerts, so the label updates only when the caller flips that state.
 */
@Composable
 internal fun LazyItemScope.AccountTabItem(
    response: OwnerResponse,
    onOpenStudio: (url: String, title: String) -> Unit,
    base: String,
    toggleRqAlerts: () -> Unit,
    vm: MainViewModel,
    onOpenAppStats: () -> Unit,
    djInfo: DjInfo?,
    onOpenManage: (Int, String) -> Unit,
    rqAlerts: MutableState<Boolean>,
    account: State<Account>,
    loginKind: MutableState<String>
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = cardColor()
    ) {
        Column {
            // Per zender direct naar beheer
            for (s in response.streams) {
                // Adds one row per stream, so an empty streams list adds no manage rows; the id
                // and name are passed on as they are.
                MenuRow("\u2699\ufe0f", L.t("Beheer: {0}", s.name)) { onOpenManage(s.id, s.name) }
            }
            // Het volledige dashboard
            MenuRow("\ud83d\udda5\ufe0f", L.t("Volledig dashboard")) {
                // If the response carries no dashboardUrl, it falls back to base plus
                // "/dashboard".
                onOpenStudio(response.dashboardUrl ?: "$base/dashboard", L.t("Dashboard"))
            }
            // Melding bij nieuwe verzoekjes aan- of uitzetten.
            MenuRow("\ud83d\udd14", if (rqAlerts.value) L.t("Melding bij nieuwe verzoekjes: AAN") else L.t("Melding bij nieuwe verzoekjes: UIT")) { toggleRqAlerts() }
            // Beheerderswerk (alleen voor app-beheerders).
            if (account.value.user?.isAdmin == true) {
                // These admin rows set request flags on the view model or call a callback; they
                // open nothing themselves.
                MenuRow("\ud83d\udee0\ufe0f", L.t("Beheer-dashboard: overzicht, crashes en push naar iedereen")) { vm.openAdminDashRequest.value = true }
                MenuRow("\ud83d\udcc8", L.t("App-gebruik: installaties, downloads en wie wat doet")) { onOpenAppStats() }
                MenuRow("\ud83c\udfa8", L.t("App-uiterlijk: titel, achtergrond, logo en mededeling")) { vm.openAppLookRequest.value = true }
            }
            // Accountinstellingen en nieuwe zender.
            MenuRow("\u2699\ufe0f", L.t("Accountinstellingen, wachtwoord en 2FA")) { onOpenStudio("$base/account", L.t("Account")) }
            MenuRow("\u2795", L.t("Nieuw station toevoegen")) { onOpenStudio("$base/manage/add", L.t("Station toevoegen")) }
            // Een klant kan ook inloggen als deejay.
            if (djInfo == null) {
                // Shown only when djInfo is null; setting loginKind to "dj" hands the switch to
                // the caller's login flow.
                MenuRow("\ud83c\udfa7", L.t("Ook inloggen als deejay")) { loginKind.value = "dj" }
            }
            // Uitloggen als klant.
            MenuRow("\ud83d\udeaa", L.t("Uitloggen als klant")) { vm.logout("user") }
        }
    }
}
