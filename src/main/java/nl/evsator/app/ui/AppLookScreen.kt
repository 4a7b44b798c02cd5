/*
 * Provides two Compose pieces for a settings screen: a bold section heading and a full-width
 * label-and-switch row.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun Section(title: String) {
    Text(title, modifier = Modifier.padding(top = 18.dp, bottom = 6.dp), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
}

@Composable
internal fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1f gives the label all leftover width, pinning the switch to the right edge.
        Text(label, modifier = Modifier.weight(1f))
        // The switch shows only the passed checked value; callers must update it in onChange or
        // the toggle won't move.
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
