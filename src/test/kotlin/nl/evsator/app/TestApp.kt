package nl.evsator.app

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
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
import stubs.TestServer

private var lastService: PlaybackService? = null

/**
 * What Android does for a fresh app that Robolectric leaves out: the manifest's androidx.startup
 * provider runs (it initializes WorkManager), and binding PlaybackService reaches the service.
 * Robolectric keeps statics between tests, so what an earlier test's app left there goes first:
 * its PlaybackService and media sessions, androidx.startup's finished initializers, WorkManager,
 * and the view-model factory that holds the old app.
 */
fun bootProviders(): PlaybackService {
    endService()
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

/** Android destroys the service with the app; its media session must not outlive the test. */
internal fun endService() { runCatching { lastService?.onDestroy() }; lastService = null }

internal fun vmOf(sc: ActivityScenario<MainActivity>): MainViewModel {
    lateinit var vm: MainViewModel
    sc.onActivity { vm = ViewModelProvider(it)[MainViewModel::class.java] }
    return vm
}

/** The user put off the stub server's app update ("Later"), so its dialog stays away. */
internal fun updateLater() {
    val st = TestServer.server.st
    val apk = st.javaClass.getMethod("getApk").invoke(st).toString()   // by reflection: the stub has its own serialization classes
    ApplicationProvider.getApplicationContext<Application>().getSharedPreferences("updates", 0).edit()
        .putInt("later_code", Regex("\"code\":(\\d+)").find(apk)!!.groupValues[1].toInt())
        .putLong("later_at", System.currentTimeMillis()).commit()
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

/** A WebView's main-frame request for [url], as a tapped link gives its client. */
internal fun request(url: String) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}
