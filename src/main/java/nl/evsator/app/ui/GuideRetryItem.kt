/*
 * Shows the current guide error with a retry button that calls loadGuide again. It passes the same
 * scope, view model and shared states this item was built with. The item keeps no state of its
 * own, so the results of a retry arrive through those MutableState references.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.i18n.L

internal class GuideRetryItem(
    private val error: MutableState<String?>,
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val viewModel: MainViewModel,
    private val items: MutableState<List<ScheduleShow>?>,
) {

    @Composable
    fun LazyItemScope.Content() {
        Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            // This item must only be composed while error holds a value, because a null value
            // makes !! throw a NullPointerException.
            CenterMessage(error.value!!)
            TextButton(
                onClick = {
                    loadGuide(scope, loading, viewModel, items, error)
                },
                content = { Text(L.t("Opnieuw")) },
            )
        }
    }
}
