package nl.evsator.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.startup.AppInitializer
import nl.evsator.app.playback.PlaybackService
import org.robolectric.Shadows.shadowOf
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric

private var lastService: PlaybackService? = null

/**
 * What Android does for a fresh app that Robolectric leaves out: the manifest's androidx.startup
 * provider runs (it initializes WorkManager), and binding PlaybackService reaches the service.
 * Robolectric keeps statics between tests, so what an earlier test's app left there goes first:
 * its PlaybackService and media sessions, androidx.startup's finished initializers, WorkManager,
 * and the view-model factory that holds the old app.
 */
fun bootProviders(): PlaybackService {
    runCatching { lastService?.onDestroy() }
    val sessions = MediaSession::class.java.getDeclaredField("SESSION_ID_TO_SESSION_MAP").apply { isAccessible = true }
    @Suppress("UNCHECKED_CAST") (sessions.get(null) as Map<String, MediaSession>).values.toList().forEach { runCatching { it.release() } }
    AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    listOf("sDefaultInstance", "sDelegatedInstance").forEach { f ->
        WorkManagerImpl::class.java.getDeclaredField(f).apply { isAccessible = true }.set(null, null)
    }
    Robolectric.setupContentProvider(InitializationProvider::class.java, "nl.evsator.app.androidx-startup")
    val app = ApplicationProvider.getApplicationContext<Application>()
    val svc = Robolectric.buildService(PlaybackService::class.java).create().get()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java),
        svc.onBind(Intent(MediaLibraryService.SERVICE_INTERFACE)))
    lastService = svc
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
