package nl.evsator.app.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import nl.evsator.app.i18n.L

// Class version of the full-width button in ManageScreen.kt's SchedulePane
// that sets the captured `adding` state.
internal class SchedulePaneAddButton(
    private val adding: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        // This only sets adding to true. Nothing here sets it back to false.
        Button(onClick = { adding.value = true }, modifier = Modifier.fillMaxWidth()) {
            Text(L.t("+ Tijdvak toevoegen"))
        }
    }
}
