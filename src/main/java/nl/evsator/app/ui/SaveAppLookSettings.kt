/*
 * Reads the current value of every appearance-setting state into one string map and sends it in a
 * single appConfigSet call. The returned AppConfig and a translated confirmation then go to done,
 * together with model and busy. Values are read only while the map is built, so edits made to the
 * states after that are not sent.
 */
package nl.evsator.app.ui

import androidx.compose.runtime.MutableState
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppConfig
import nl.evsator.app.i18n.L

internal suspend fun saveAppLookSettings(
    model: MainViewModel,
    titleState: MutableState<String>,
    subtitleState: MutableState<String>,
    accentState: MutableState<Int>,
    heroStatsState: MutableState<Boolean>,
    surpriseState: MutableState<Boolean>,
    noticeOnState: MutableState<Boolean>,
    noticeState: MutableState<String>,
    linkState: MutableState<String>,
    styleState: MutableState<String>,
    opacityState: MutableState<Float>,
    navStyleState: MutableState<String>,
    navLabelsState: MutableState<String>,
    tGuideState: MutableState<Boolean>,
    tChartState: MutableState<Boolean>,
    tContestState: MutableState<Boolean>,
    startTabState: MutableState<String>,
    cardStyleState: MutableState<String>,
    cardOpState: MutableState<Float>,
    stBgState: MutableState<Float>,
    viewDefState: MutableState<String>,
    gColsState: MutableState<Int>,
    gBgState: MutableState<Boolean>,
    gNpState: MutableState<Boolean>,
    logoSzState: MutableState<String>,
    stChatState: MutableState<Boolean>,
    busy: MutableState<Boolean>,
    done: (MainViewModel, MutableState<Boolean>, AppConfig, String) -> Unit,
) {
    // Each value is turned into text before sending. Booleans become "1" or "0", Ints use
    // toString, and Strings go as they are, empty ones included. Floats are cut toward zero by
    // toInt: an opacity of 37.9 is sent as "37", and -0.5 as "0".
    val map = mapOf(
        "title" to titleState.value,
        "subtitle" to subtitleState.value,
        "accent" to accentState.value.toString(),
        "hero_stats" to if (heroStatsState.value) "1" else "0",
        "surprise" to if (surpriseState.value) "1" else "0",
        "notice_on" to if (noticeOnState.value) "1" else "0",
        "notice" to noticeState.value,
        "notice_link" to linkState.value,
        "notice_style" to styleState.value,
        "bg_opacity" to opacityState.value.toInt().toString(),
        "nav_style" to navStyleState.value,
        "nav_labels" to navLabelsState.value,
        "tab_guide" to if (tGuideState.value) "1" else "0",
        "tab_chart" to if (tChartState.value) "1" else "0",
        "tab_contest" to if (tContestState.value) "1" else "0",
        "start_tab" to startTabState.value,
        "card_style" to cardStyleState.value,
        "card_opacity" to cardOpState.value.toInt().toString(),
        "station_bg" to stBgState.value.toInt().toString(),
        "view_default" to viewDefState.value,
        "grid_cols" to gColsState.value.toString(),
        "grid_bg" to if (gBgState.value) "1" else "0",
        "grid_np" to if (gNpState.value) "1" else "0",
        "logo_size" to logoSzState.value,
        "station_chat" to if (stChatState.value) "1" else "0",
    )
    // Busy is not changed here and is passed on to done unchanged. If appConfigSet throws, done is
    // never reached.
    done(model, busy, model.api.appConfigSet(map), L.t("Opgeslagen."))
}
