/*
 * Renders a row of filter chips: a live toggle, a favorites toggle, and a category chip that opens
 * a dropdown. Filters, categories and the station state are read from Compose State holders. The
 * first two chips' clicks go to the view model, and the category chip sets a local picker flag.
 * The sorted category list and the per-category online counts are derived here and passed, with
 * that flag, to StationsDropdownContent inside the menu.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import nl.evsator.app.Filters
import nl.evsator.app.MainViewModel
import nl.evsator.app.StationsState
import nl.evsator.app.data.Category
import nl.evsator.app.i18n.L

/**
 * Keeps no state of its own. Every value is read from the passed State objects during composition,
 * so changes to them recompose this content.
 */
internal class StationsWrapRowContent(
    private val vm: MainViewModel,
    private val filters: State<Filters>,
    private val categories: State<List<Category>>,
    private val state: State<StationsState>,
) {
    @Composable
    fun invoke(scope: FlowRowScope) {
        with(scope) {
            StChip(
                label = L.t("● Live"),
                selected = filters.value.onlyLive,
                onClick = vm::toggleLive,
            )
            StChip(
                label = L.t("♥ Favorieten"),
                selected = filters.value.onlyFavorites,
                onClick = vm::toggleOnlyFavorites,
            )

            // === Categorie-dropdown met online-aantallen per categorie ===
            val openPicker = remember { mutableStateOf(false) }

            // Banner bovenaan, "Geheime zender" direct eronder, dan de rest.
            val sortedCategories = remember(categories.value) {
                // The synthetic banner entry uses the key "__evsator", the same key the online
                // counts below use for non-catalog streams.
                val banner = Category("__evsator", "TuneCrest")
                val rest = categories.value
                // The two filters keep the original order of the other categories. If no category
                // has this key, the banner is followed directly by the rest.
                val geheim = rest.filter { c -> c.key == "geheimezender" }
                val rest2 = rest.filter { c -> c.key != "geheimezender" }
                listOf(banner) + geheim + rest2
            }
            // Null when the filter's category matches no key, which gives the chip the
            // all-categories label and shows it unselected.
            val selectedCategory = sortedCategories.firstOrNull { c -> c.key == filters.value.category }

            // Online-aantal per categorie (op basis van all — dit is dus totaal over alle filters)
            val onlineCounts = remember(state.value.all) {
                val map = HashMap<String, Int>()
                // Offline stations are skipped. A station counts once in each of its categories:
                // an online non-catalog station tagged pop and rock yields pop=1, rock=1 and
                // __evsator=1.
                state.value.all.filter { s -> s.isOnline }.forEach { s ->
                    s.categories.forEach { c ->
                        map[c] = (map[c] ?: 0) + 1
                    }
                    // Eigen zenders = alle streams die niet uit de catalogus komen
                    if (!s.isCatalog) {
                        map["__evsator"] = (map["__evsator"] ?: 0) + 1
                    }
                }
                map
            }
            // Keyed on the same station list as the counts, so both are recomputed together when
            // that list changes.
            val totalLive = remember(state.value.all) { state.value.all.count { s -> s.isOnline } }

            // Achtervoegsel met het aantal live zenders, leeg bij nul
            val liveSuffix = remember {
                { count: Int -> if (count > 0) "  · " + L.t("{0} live", count) else "" }
            }

            Box {
                StChip(
                    label = (selectedCategory?.let { category -> if (category.key == "__evsator") "⭐ TuneCrest" else category.label } ?: L.t("Alle categorieën")) + "  ▾",
                    selected = selectedCategory != null,
                    onClick = { openPicker.value = true },
                )
                DropdownMenu(
                    expanded = openPicker.value,
                    onDismissRequest = { openPicker.value = false },
                ) {
                    // The picker flag passed here is the same state the menu's expanded and
                    // dismiss handlers read and reset.
                    StationsDropdownContent(filters, vm, sortedCategories, liveSuffix, totalLive, selectedCategory, openPicker, onlineCounts)
                }
            }
        }
    }
}
