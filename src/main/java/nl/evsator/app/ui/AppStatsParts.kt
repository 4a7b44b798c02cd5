package nl.evsator.app.ui

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import kotlinx.serialization.json.JsonObject
import nl.evsator.app.i18n.L

/** Top bar title of the app-usage screen. */
@Composable
internal fun appStatsTitle() = Text(L.t("📊 App-gebruik"))

@Composable
internal fun backIcon() = BackArrowIcon()

@Composable
internal fun reloadIcon() = RefreshIcon()

/** A small label next to a download's place. */
@Composable
internal fun Chip(text: String) = Pill(text, StColors.tealLight, StColors.teal.copy(alpha = 0.15f))

/** One install (listener device) as a card. */
@Composable
internal fun InstallRow(i: JsonObject) = Card { AppStatsDeviceDetails(i).Content() }

@Composable
internal fun AppStatsCard6Content(item: JsonObject) = AppStatsDeviceDetails(item).Content()

@Composable
internal fun AppStatsCard7Content(item: JsonObject) = AppStatsNameRow(item).Content()

@Composable
internal fun AppStatsCard8Content(item: JsonObject) = AppStatsVersionRow(item).Content()

@Composable
internal fun AppStatsCard10Content(item: JsonObject) = AppStatsModelRow(item).Content()

internal fun Context.openUrl(url: String) = Links.open(this, url)
