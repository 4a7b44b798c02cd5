/*
 * One record as a RowKV row: "v" plus the version, or "v?" when null, against "n" in the template.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.Composable

import kotlinx.serialization.json.JsonObject

import nl.evsator.app.i18n.L

internal class AppStatsVersionRow(private val r: JsonObject) {
    @Composable
    fun Content() { RowKV("v" + (r.s("v") ?: "?"), L.t("{0} toestellen", r.i("n"))) }
}
