/*
 * Provides a close button for the search field that resets the query through the view model.
 */
package nl.evsator.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import nl.evsator.app.Filters
import nl.evsator.app.MainViewModel

internal class SearchClearButton(
    private val vm: MainViewModel,
    private val filters: State<Filters>,
) {
    // Only shown while a search query is entered
    @Composable
    operator fun invoke() {
        // Reading filters as State shows the button only while the query is non-empty; the icon
        // has no content description.
        if (filters.value.query.isNotEmpty()) IconButton(onClick = { vm.setQuery("") }, content = {
            Icon(Icons.Default.Close, contentDescription = null)
        })
    }
}
