package nl.evsator.app

import android.app.Application
import nl.evsator.app.data.Badges
import nl.evsator.app.data.Extras
import nl.evsator.app.data.ListenerAccount
import nl.evsator.app.alarm.ShowReminders
import nl.evsator.app.i18n.L
import nl.evsator.app.push.Push

class StApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // First of all: start the crash reporter.
        try { CrashReporter.install(this) } catch (_: Throwable) {}
        // This must run before any L.t call, including the SortMode labels.
        L.init(this) // load the language selection
        Extras.init(this)
        // Badges are loaded before the listener account is initialized.
        try { Badges.load(this) } catch (_: Throwable) {}
        // Unlike its neighbours, an exception from Push.init is not caught and ends onCreate.
        Push.init(this)
        try { ListenerAccount.init(this) } catch (_: Throwable) {}
        ShowReminders.rescheduleAll(this) // re-arm the show reminders after a restart
    }
}
