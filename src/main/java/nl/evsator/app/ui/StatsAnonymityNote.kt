/*
 * Shows a muted, translated note under the statistics saying that listeners are anonymous and that
 * the same figures can also be opened in a browser.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

private class StatsAnonymityNote(private val vm: MainViewModel) {

    @Composable
    fun LazyItemScope.Content() {
        // The {0} placeholder takes vm.api.baseUrl, so the browser address is that base URL
        // followed by /app_stats.
        Muted(
            L.t(
                "Luisteraars zijn anoniem (willekeurige toestel-id). " +
                    "Namen zie je alleen bij ingelogde eigenaars en deejays. " +
                    "Ook in de browser: {0}/app_stats",
                vm.api.baseUrl,
            )
        )
    }
}
