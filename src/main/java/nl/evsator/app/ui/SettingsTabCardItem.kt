/*
 * Draws an "about" card for a settings list: a spacer, then a rounded surface holding a bold
 * title, a version line, two link buttons and an API-status check. Both link targets are built
 * from the base URL on the view model's api, so they follow whatever server that object points to.
 * The status check keeps its message in local Compose state. Tapping the button sets a waiting
 * text, then a coroutine runs checkApiStatus with that same state holder. The message row appears
 * only once the state is non-null.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.i18n.L

internal class SettingsTabCardItem(private val context: Context, private val vm: MainViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
                Spacer(Modifier.padding(8.dp))
                val cc = cardColor()
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(
                        14.dp
                    ),
                    color = cc,
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            L.t("Over EvsaTor"),
                            fontWeight = FontWeight.Bold
                        )
                        // The version is passed as a separate argument that fills the {0}
                        // placeholder in the template text.
                        Text(
                            L.t(
                                "Versie {0}. Ontdek, luister en stem op internetradiostations.",
                                "2.5.2"
                            ),
                            color = StColors.Muted,
                            style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                        )
                        androidx.compose.foundation.layout.Row() {
                            TextButton(onClick = { Links.open(context, vm.api.baseUrl) }) {
                                Text(L.t("Website"))
                            }
                            // This appends "/contact" to the same base URL the Website button
                            // opens.
                            TextButton(onClick = { Links.open(context, vm.api.baseUrl + "/contact") }) {
                                Text(L.t("Contact"))
                            }
                        }
                        // Null means no check has been started yet, so no message row is drawn.
                        // The value survives recomposition but starts over when the item leaves
                        // composition.
                        val apiMsg = remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
                        // This scope is cancelled when the composable leaves composition, which
                        // also cancels a check that is still running.
                        val scope = androidx.compose.runtime.rememberCoroutineScope()
                        // The waiting text is set before the launch so it shows at once.
                        // checkApiStatus receives the MutableState itself, not its string, so it
                        // is able to write the result back.
                        TextButton(onClick = {
                            apiMsg.value = L.t("Bezig met controleren…")
                            scope.launch { checkApiStatus(context, apiMsg) }
                        }) { Text(L.t("Controleer API-status")) }
                        apiMsg.value?.let {
                            Text(
                                it,
                                color = StColors.Muted,
                                style = androidx.compose.material3.MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
    }
}
