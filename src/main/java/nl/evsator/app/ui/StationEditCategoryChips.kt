package nl.evsator.app.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import nl.evsator.app.data.ManageEdit

/** Category chip row for station edit form. */
@Composable
internal fun FlowRowScope.StationEditCategoryChips(
    e: ManageEdit,
    cats: MutableState<Set<String>>,
) {
    e.allCategories.forEach { c ->
        val on = cats.value.contains(c.key)
        // Keying on `on` rebuilds the lambda when this chip's state flips. The current set is
        // still read from `cats.value` at click time.
        val onToggle = remember(cats, on, c, e) {
            {
                val sel = cats.value
                // Adding is only allowed while below the category limit.
                val next = if (on) sel - c.key else if (sel.size < e.maxCategories) sel + c.key else sel
                cats.value = next
            }
        }
        StChip(c.label, on, onToggle)
    }
}
