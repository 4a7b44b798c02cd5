package nl.evsator.app.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server-side wishes for how the app should look.
 * Every field has a default, so a missing value falls back to a sensible setting.
 */
@Serializable
data class AppConfig(
    val ok: Boolean = false,
    val error: String? = null,
    val title: String = "EvsaTor",
    val subtitle: String = "",
    val accent: Int = 0xFFFFFFFF.toInt(),
    val surprise: Boolean = true,
    @SerialName("hero_stats") val heroStats: Boolean = true,

    @SerialName("notice_on") val noticeOn: Boolean = false,
    val notice: String = "",
    @SerialName("notice_link") val noticeLink: String = "",
    @SerialName("notice_style") val noticeStyle: String = "info",

    @SerialName("bg_url") val bgUrl: String? = null,
    @SerialName("logo_url") val logoUrl: String? = null,
    @SerialName("bg_opacity") val bgOpacity: Int = 70,
    @SerialName("nav_style") val navStyle: String = "dark",
    @SerialName("nav_labels") val navLabels: String = "always",
    @SerialName("tab_guide") val tabGuide: Boolean = true,
    @SerialName("tab_chart") val tabChart: Boolean = true,
    @SerialName("tab_contest") val tabContest: Boolean = true,
    @SerialName("start_tab") val startTab: String = "stations",
    @SerialName("card_style") val cardStyle: String = "rounded",
    @SerialName("card_opacity") val cardOpacity: Int = 72,
    @SerialName("station_bg") val stationBg: Int = 55,
    @SerialName("view_default") val viewDefault: String = "list",
    @SerialName("grid_cols") val gridCols: Int = 0,
    @SerialName("grid_bg") val gridBg: Boolean = false,
    @SerialName("grid_np") val gridNp: Boolean = true,
    @SerialName("logo_size") val logoSize: String = "normal",
    @SerialName("station_chat") val stationChat: Boolean = true,

    val v: Long = 0,
)
