/*
 * Renders the lazy-list item shown when the chart fails to load. It is a full-width, horizontally
 * centered column that shows the error held in the shared load state, plus a button that asks the
 * view model to reload the chart with a refresh forced.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import nl.evsator.app.LoadState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ChartResponse
import nl.evsator.app.i18n.L

internal class ChartErrorItemContent(
    private val vm: MainViewModel,
    private val stDelegate: State<LoadState<ChartResponse>>,
) {
    @Composable
    operator fun invoke(
        LazyItem: LazyItemScope,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Reading value during composition makes this item recompose when the state changes;
            // the non-null assertion throws if error is null, so the item must only be emitted
            // while an error is set.
            CenterMessage(
                this@ChartErrorItemContent.stDelegate.value.error!!,
            )
            val vm = this@ChartErrorItemContent.vm
            // Retry loading the chart, forcing a refresh
            TextButton(
                onClick = { vm.loadChart(true) },
                content = { Text(L.t("Opnieuw proberen")) },
            )
        }
    }
}
