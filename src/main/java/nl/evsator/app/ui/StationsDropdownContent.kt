package nl.evsator.app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import nl.evsator.app.Filters
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.Category

/**
 * Rows of the category dropdown: an "all" entry that clears the category, followed by
 * one entry per category with its live count. "__evsator" and "geheimezender"
 * get a ⭐ / 📡 prefix; the selected category is shown bold.
 */
@Composable
fun ColumnScope.StationsDropdownContent(
    filters: State<Filters>,
    vm: MainViewModel,
    catOptions: List<Category>,
    liveSuffix: (Int) -> String,
    liveAll: Int,
    current: Category?,
    catOpen: MutableState<Boolean>,
    liveByCat: HashMap<String, Int>,
) {
    // setCategory(null) is called only when a category is set, so re-picking "all" closes the menu
    // without updating the view model.
    DropdownMenuItem(
        text = { StationsDropdownAllLabel(liveSuffix, liveAll, current) },
        onClick = { if (filters.value.category != null) vm.setCategory(null); catOpen.value = false },
    )
    catOptions.forEach { c ->
        val selected = filters.value.category == c.key
        // A category missing from liveByCat is passed to liveSuffix as 0. "__evsator"
        // ignores its label and shows fixed text. Clicking the selected row only closes the menu.
        DropdownMenuItem(
            text = {
                val n = liveSuffix(liveByCat[c.key] ?: 0)
                val lbl = when (c.key) {
                    "__evsator" -> "⭐ EvsaTor"
                    "geheimezender" -> "📡 ${c.label}"
                    else -> c.label
                }
                Text("$lbl$n", fontWeight = if (selected) FontWeight.Bold else null)
            },
            onClick = { if (!selected) vm.setCategory(c.key); catOpen.value = false },
        )
    }
}
