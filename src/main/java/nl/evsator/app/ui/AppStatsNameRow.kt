/*
 * One record as a RowKV row: "name", or "?" when null, against "n" plus "×".
 */
package nl.evsator.app.ui

import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

internal class AppStatsNameRow(private val r: JsonObject) {
    @Composable
    fun Content() {
        RowKV(r.s("name") ?: "?", "${r.i("n")}×")
    }
}
