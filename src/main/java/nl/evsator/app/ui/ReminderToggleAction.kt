/*
 * Toggles a reminder for one show on one station, then shows a toast that depends on whether the
 * reminder is now on or off.
 */
package nl.evsator.app.ui

import android.content.Context
import nl.evsator.app.MainViewModel
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.data.ScheduleShow
import nl.evsator.app.data.Station
import nl.evsator.app.i18n.L

internal class ReminderToggleAction(
    private val ctx: Context,
    private val sh: ScheduleShow,
    private val s: Station,
    private val vm: MainViewModel,
) : Function0<Unit> {
    override fun invoke() {
        // toggle returns the new on or off state.
        val on = ShowReminders.toggle(ctx, sh, s.id, s.name)
        vm.toast(if (on) L.t("\uD83D\uDD14 Herinnering gezet voor {0}", sh.title) else L.t("Herinnering uit"))
    }
}
