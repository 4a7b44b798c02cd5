/*
 * Shows each string collected from a flow as a snackbar; emit suspends until that snackbar is
 * dismissed.
 */
package nl.evsator.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarCollector(private val snackbar: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) { snackbar.showSnackbar(value) }
}
