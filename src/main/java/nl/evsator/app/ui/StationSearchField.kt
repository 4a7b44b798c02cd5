/*
 * Draws a full-width, single-line outlined search box whose text is the query in filters, with
 * every edit sent to vm.setQuery. Because the field only shows filters.value.query, typed text
 * appears only after the view model writes the new query back into that state. A clear button is
 * shown only while the query is not empty.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.Filters
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

// Single-line search box bound to the query in the filters.
@Composable
internal fun LazyItemScope.StationSearchField(vm: MainViewModel, filters: State<Filters>) {
    // The leading search icon and the clear icon both have a null contentDescription, so neither
    // gets a spoken label.
    OutlinedTextField(
        value = filters.value.query,
        onValueChange = vm::setQuery,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        placeholder = { Text(L.t("Zoeken")) },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
        trailingIcon = {
            if (filters.value.query.isNotEmpty()) {
                // Clearing uses the same setQuery path as typing. Once the query is "", the
                // isNotEmpty check fails and the button is removed on the next recomposition.
                IconButton(onClick = { vm.setQuery("") }) {
                    Icon(Icons.Default.Clear, contentDescription = null)
                }
            }
        },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = StColors.surface,
            unfocusedContainerColor = StColors.surface,
        ),
    )
}
