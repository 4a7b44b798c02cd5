/*
 * Draws the header and filter area of a stations list: a bold title, a voice-search button shown
 * only when a speech recognizer exists, a grid/list toggle, a category dropdown, and a wrapping
 * row of category buttons. The view model and three Compose State holders come from the caller,
 * and reading their values inside Content makes it recompose when they change. Every user action
 * goes back to the view model. Spoken text goes to playByQuery, a category tap goes to
 * setCategory, and the toggle goes to setGridView.
 */
package nl.evsator.app.ui

import android.content.Intent
import android.speech.RecognizerIntent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import nl.evsator.app.Filters
import nl.evsator.app.MainViewModel
import nl.evsator.app.R
import nl.evsator.app.StationsState
import nl.evsator.app.data.Category
import nl.evsator.app.i18n.L

/**
 * useGrid is a plain Boolean fixed at construction, so the toggle icon and toggleGrid both use the
 * value this instance was built with.
 */
internal class StationsScreenItemContent(private val vm: MainViewModel, private val useGrid: Boolean, private val filtersState: State<Filters>, private val categoriesState: State<List<Category>>, private val stationsState: State<StationsState>) {
@Composable
fun LazyItemScope.Content() {
    // State for category dropdown
    var showMenu by remember {
        // Kept across recompositions of this item only, so the menu closes if the item leaves
        // composition.
        mutableStateOf(value = false)
    }
    
    // Speech recognition
    val ctx = LocalContext.current
    // Runs when the recognizer activity returns. If there is no result intent or no results list,
    // the safe-call chain ends in null and nothing is played.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        val data = res.data

        val results = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)

        // Only the top hypothesis is used. For results ["alpha", "alfa"], playByQuery receives
        // "alpha".
        val text = results?.firstOrNull()

        text?.let { vm.playByQuery(it) }
    }
    
    // Check if speech recognition is available
    val hasSpeechRecognition = remember {
            // With no remember keys this check runs once per composition of the item. If no
            // installed activity handles the recognize-speech action, resolveActivity returns null
            // and the button stays hidden.
            val speechIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechIntent.resolveActivity(ctx.packageManager) != null
        }

Column(
            modifier = Modifier.padding(
                top = 8.dp
            ),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Section header
            Row(
                modifier = Modifier.fillMaxWidth().padding(
                    start = 16.dp
                ),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight takes up the row's spare width, so the buttons after it sit at the
                // right end.
                Text(
                    text = L.t("Alle stations"),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f)
                )
                
                // Voice search button (only if available)
                if (hasSpeechRecognition) {
                    IconButton(onClick = { launchSpeech(speechLauncher) }) {
                        Icon(
                            painter = painterResource(R.drawable.ic_go),
                            contentDescription = L.t("Voice search"),
                            modifier = Modifier.size(20.dp)
                        )
                    }
                }
                
                // Grid/List view toggle
                IconButton(onClick = { toggleGrid(useGrid) }) {
                    // The icon shows the mode a tap switches to: a list icon while in grid mode, a
                    // grid icon otherwise.
                    Icon(
                        painter = painterResource(if (useGrid) R.drawable.ic_list else R.drawable.ic_grid),
                        contentDescription = if (useGrid) L.t("List view") else L.t("Grid view"),
                        modifier = Modifier.size(20.dp)
                    )
                }
                
                // Category dropdown menu
                Box {
                    TextButton(onClick = { showMenu = true }) {
                        // The label falls back to the all-categories text when the filter category
                        // is null or matches no category key.
                        Text(categoriesState.value.firstOrNull { it.key == filtersState.value.category }?.label ?: L.t("Alle categorieën"))
                    }
                    
                    // The menu offers only the reset entry. The per-category choices are the
                    // buttons in the wrap row below.
                    DropdownMenu(
                        expanded = showMenu,
                        onDismissRequest = { showMenu = false }
                    ) {
                        // Passing null clears the category filter, and the menu is closed in the
                        // same click.
                        DropdownMenuItem(
                            text = { Text(L.t("Alle categorieën")) },
                            onClick = { vm.setCategory(null); showMenu = false }
                        )
                    }
                }
            }
            
            // Category filters
            WrapRow(
                content = {
                    StationsWrapRowContent(vm, filtersState, categoriesState, stationsState).invoke(this)
                    val selectedCategory = filtersState.value.category

                    categoriesState.value.forEach { category ->
                        TextButton(onClick = { vm.setCategory(category.key) }) {
                            // Only the button whose key equals the current filter category is
                            // bold, so the row marks the active selection.
                            Text(
                                text = category.label,
                                fontWeight = if (category.key == selectedCategory) FontWeight.Bold else null
                            )
                        }
                    }
                }
            )
        }
}

/**
 * Builds a free-form speech request with a localized prompt. Any exception thrown while launching
 * is caught and dropped, so a failed launch leaves the screen unchanged and no result callback
 * follows.
 */
private fun launchSpeech(launcher: ActivityResultLauncher<Intent>) {
    try {
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_PROMPT, L.t("Welk station wil je horen?"))
            }
            launcher.launch(intent)
        } catch (e: Throwable) {
            // Launch failures are ignored
        }
}

/**
 * Requests the opposite of this instance's mode, e.g. true becomes setGridView(false).
 */
private fun toggleGrid(useGrid: Boolean) {
    vm.setGridView(!useGrid)
}
}
