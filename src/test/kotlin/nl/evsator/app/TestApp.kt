package nl.evsator.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.media3.session.MediaLibraryService
import nl.evsator.app.playback.PlaybackService
import org.robolectric.Shadows.shadowOf
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

/**
 * What Android does for a fresh app that Robolectric leaves out: the manifest's androidx.startup
 * provider runs (it initializes WorkManager), and binding PlaybackService reaches the service.
 * Robolectric keeps statics between tests, so the WorkManager of an earlier test's app is dropped
 * first.
 */
fun bootProviders(): PlaybackService {
    listOf("sDefaultInstance", "sDelegatedInstance").forEach { f ->
        WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "nl.evsator.app.androidx-startup")
    val app = ApplicationProvider.getApplicationContext<Application>()
    val svc = Robolectric.buildService(PlaybackService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
        svc.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    return svc
}

/** The launcher's intent for MainActivity, with extras or data added by [more]. */
fun launcherIntent(more: Intent.() -> Unit = {}): Intent =
    Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setClassName(ApplicationProvider.getApplicationContext(), MainActivity::class.java.name).apply(more)

/** Boots the providers and starts MainActivity as the launcher (or [intent]) would. */
fun launchMain(intent: Intent = launcherIntent()): ActivityScenario<MainActivity> {
    bootProviders()
    return ActivityScenario.launch(intent)
}
