/*
 * Renders a card with the download URL, built from vm.api.baseUrl plus "/app_download". Its button
 * passes that URL, placed in a message, to Links.share along with the context.
 */
package nl.evsator.app.ui

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

private class AppStatsDownloadItem(private val vm: MainViewModel, private val context: Context) {
    @Composable
    fun LazyItemScope.Content() {
        Card {
            Text(L.t("Downloadlink voor de app"), fontWeight = FontWeight.SemiBold)
            // Both the visible text and the shared message use this one value, so within a
            // composition they always show the same link.
            val link = "${vm.api.baseUrl}/app_download"
            Text(link, color = StColors.tealLight)
            Muted(L.t("Elke download via deze link wordt geteld."))
            TextButton(
                onClick = {
                    Links.share(
                        context,
                        L.t("📻 Download de EvsaTor-app: {0}", link),
                    )
                },
            ) { Text(L.t("Deel de link")) }
        }
    }
}
