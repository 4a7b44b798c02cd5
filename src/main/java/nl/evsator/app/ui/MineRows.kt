/*
 * Provides row layouts for the lists on the Mijn tab. Each row puts a content block on the left
 * that takes all remaining width through weight(1f), followed by a trailing switch or arrow. The
 * rows hold no state of their own: the caller owns the checked value and the click actions and
 * must feed any change back in.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Instelling met titel, uitleg en een schakelaar. */
@Composable
fun SettingRow(title: String, sub: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The end padding keeps long titles and explanations from running into the switch.
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(sub, color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        // The switch shows only the checked value passed in; it moves only after the caller
        // updates that value from onChange.
        Switch(checked = checked, onCheckedChange = onChange, colors = SwitchDefaults.colors(checkedTrackColor = StColors.teal))
    }
}

/** Menuregel: emoji, tekst en een pijltje; de hele regel is aanklikbaar. */
@Composable
fun MenuRow(emoji: String, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji)
        Spacer(Modifier.width(12.dp))
        // The weighted label pushes the arrow against the right edge.
        Text(label, Modifier.weight(1f))
        Text("›", color = StColors.muted)
    }
}

/** Regel voor een nog te regelen stap (bijv. een toestemming): emoji, titel, uitleg, aanklikbaar. */
@Composable
fun CheckRow(emoji: String, title: String, sub: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(emoji, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.SemiBold)
            Text(sub, color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        }
        Text("›", color = StColors.muted)
    }
}
