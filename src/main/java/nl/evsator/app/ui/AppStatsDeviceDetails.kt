/*
 * Shows one JSON record as a bold heading and two muted lines built from its fields.
 */
package nl.evsator.app.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import kotlinx.serialization.json.JsonObject

import nl.evsator.app.i18n.L

// Details van één luisteraar: naam, toestel/OS/versie en eerste/laatste gebruik.
internal class AppStatsDeviceDetails(private val r: JsonObject) {
    @Composable
    fun Content() {
        // When "who" gives null, the heading falls back to the numbered template filled with
        // "dev".
        val who = r.s("who")
        Text(
            text = who ?: L.t("Luisteraar #{0}", r.s("dev")),
            fontWeight = FontWeight.SemiBold,
        )
        val model = r.s("model") ?: "?"
        val os = r.s("os") ?: ""
        val v = r.s("v") ?: "?"
        Muted("$model · $os · v$v")
        // take(16) keeps at most the first 16 characters, so a 20-character value loses its last
        // 4. A null value stays null.
        val first = r.s("first_seen")?.take(16); val last = r.s("last_seen")?.take(16)
        Muted(L.t("Eerste keer {0} · laatst {1} · {2}× geopend", first, last, r.i("opens")))
    }
}
