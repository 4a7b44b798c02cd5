/*
 * One record as a RowKV row: "model", or "?" when null, against "n".
 */
package nl.evsator.app.ui

import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

internal class AppStatsModelRow(private val r: JsonObject) {
    @Composable
    fun Content() { RowKV(r.s("model") ?: "?", "${r.i("n")}") }
}
