/*
 * Draws the heading placed between days of schedule entries, showing whatever dayName returns for
 * the stored day number.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Class version of the day-separator item in ManageScreen.kt's SchedulePane.
internal class SchedulePaneDayLabel(
    private val day: Int,
) {
    @Composable
    fun LazyItemScope.Content() {
        // The 10dp top padding separates this label from the previous day's entries.
        Text(
            dayName(day),
            color = StColors.tealLight ,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.padding(start = 4.dp, top = 10.dp),
        )
    }
}
