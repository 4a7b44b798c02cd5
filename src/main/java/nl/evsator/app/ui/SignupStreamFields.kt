/*
 * Renders the optional station block of the signup form and reads and writes five MutableState
 * holders owned by the caller, so entered values outlive this composable. The switch sets
 * addStream, and the name, category and URL inputs are drawn only while it is true. Turning it off
 * hides the inputs but keeps their values in state.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import nl.evsator.app.data.RegCategory
import nl.evsator.app.i18n.L

// Optioneel deel van het aanmeldscherm: met de schakelaar aan kun je je station
// (naam, categorie en stream-URL) meteen toevoegen.
internal class SignupStreamFields(
    private val stName: MutableState<String>,
    private val stCat: MutableState<String>,
    private val stUrl: MutableState<String>,
    private val addStream: MutableState<Boolean>,
    private val cats: MutableState<List<RegCategory>>,
) {
    /**
     * As an operator invoke, an instance is called like a function, such as fields(), from inside
     * the caller's composable.
     */
    @Composable
    operator fun invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the text column the width left over by the switch, which pushes the
            // switch to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(L.t("Mijn station meteen toevoegen"), fontWeight = FontWeight.SemiBold)
                Text(
                    L.t("Kan ook later, via je dashboard."),
                    style = MaterialTheme.typography.labelSmall, color = StColors.muted,
                )
            }
            Switch(checked = addStream.value, onCheckedChange = { addStream.value = it })
        }
        if (addStream.value) {
            // Each change is cut to its first 100 characters, so pasting 150 characters stores
            // only 100.
            Field(
                stName.value,
                { stName.value = it.take(100) },
                L.t("Naam van je station"),
                placeholder = L.t("bijv. VrijbuiterFM"),
            )
            CategoryPicker(cats.value, stCat.value) { stCat.value = it }
            Field(
                stUrl.value,
                { stUrl.value = it.trim() },
                L.t("Stream-URL"),
                keyboard = KeyboardType.Uri,
                placeholder = "https://…/radio.mp3",
            )
            Text(
                L.t(
                    "Gebruik het adres waarmee je stream echt te beluisteren is, bijv. …/listen/stationnaam/radio.mp3 bij AzuraCast. We testen of er geluid binnenkomt.",
                ),
                style = MaterialTheme.typography.labelSmall, color = StColors.muted,
            )
        }
    }
}
