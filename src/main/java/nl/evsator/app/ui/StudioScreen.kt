/*
 * Shows a page of the API's site in a WebView inside a Compose screen. It first copies the API's
 * session cookies into the WebView cookie store, and only then lets the WebView be created by
 * setting `ready`. When the screen leaves, the cookies are handed back to the API and the WebView
 * is torn down. Camera and microphone requests from the page are granted only for the API's host.
 * If Android permissions are missing, one request at a time is parked in `pendingRequest` until
 * the permission launcher's callback answers it. Back first walks the WebView history and then
 * leaves the screen.
 */
package nl.evsator.app.ui

import android.Manifest
import android.content.pm.PackageManager
import android.net.Uri
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.USER_AGENT
import nl.evsator.app.i18n.L

/**
 * De live-studio als webpagina in de app. De app geeft de ingelogde sessie door, laat camera- en
 * microfoontoegang vanuit de pagina toe en houdt het scherm aan. Links die niet naar deze site
 * wijzen, gaan naar een externe app of browser, zodat je nooit in dezelfde webview vast komt te
 * zitten.
 */
@Composable
fun StudioScreen(vm: MainViewModel, url: String, title: String, onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Parsed once and used by both the link routing and the permission origin check, so both
    // compare against the same host.
    val baseHost = remember { Uri.parse(vm.api.baseUrl).host }

    // Op een studio-pagina de lokale weergave pauzeren (niet bij casten) en daarna wachten op de
    // sessie.
    var ready by remember { mutableStateOf(false) }
    // Keyed on `url`, so it runs again when the screen gets a new address. A substring match is
    // enough to pause, so an address like ".../studio/live" matches "/studio".
    LaunchedEffect(url) {
        if ((url.contains("studiocam") || url.contains("/studio") || url.contains("encoder")) &&
            vm.player.state.value.isPlaying && vm.player.state.value.castDevice == null
        ) vm.player.pause()
        // The call is made before the cookies are read below, so the cookies are read only after
        // it returns.
        vm.prepareStudioSession()
        // De ingelogde sessie naar de cookie-opslag van de WebView overzetten, zodat de pagina straks de inlog kent.
        val cm = android.webkit.CookieManager.getInstance()
        cm.setAcceptCookie(true)
        // Each cookie is written as "name=value; Path=/; Secure" for the base URL. A second cookie
        // with the same name and path replaces the first.
        vm.api.cookiesForSite().forEach { c ->
            cm.setCookie(vm.api.baseUrl, "${c.name}=${c.value}; Path=/; Secure")
        }
        // Flushing before `ready` flips means the cookies are stored before the WebView makes its
        // first request.
        cm.flush()
        // This recomposes the screen into the `AndroidView` branch, so the WebView exists only
        // after the cookie copy has finished.
        ready = true
    }

    var progress by remember { mutableIntStateOf(0) }
    var pendingRequest by remember { mutableStateOf<PermissionRequest?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var webView by remember { mutableStateOf<WebView?>(null) }

    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
        val pr = pendingRequest ?: return@rememberLauncherForActivityResult
        pendingRequest = null
        // Each requested resource is kept if it was granted in this dialog or was already held.
        // Example: the page asks for video and audio, the app already had CAMERA so only
        // RECORD_AUDIO was asked, and the user refuses. Video passes through the self-check, audio
        // fails, and only video is granted.
        val granted = pr.resources.filter {
            when (it) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> results[Manifest.permission.CAMERA] == true
                    || ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> results[Manifest.permission.RECORD_AUDIO] == true
                    || ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                else -> false
            }
        }
        // The page is denied only when nothing passed; a partial result grants just that subset.
        if (granted.isEmpty()) {
            pr.deny()
            error = L.t("Zonder toegang tot camera/microfoon kun je niet live gaan. Je kunt dit aanzetten bij Instellingen → Apps → EvsaTor.")
        } else {
            pr.grant(granted.toTypedArray())
        }
    }

    // Scherm aan houden zolang de studio open is; bij het verlaten weer vrijgeven.
    val view = LocalView.current
    // Keyed on `Unit`, so the flag is set once on entering and cleared once on leaving, not on
    // every recomposition.
    DisposableEffect(Unit) {
        view.keepScreenOn = true
        onDispose { view.keepScreenOn = false }
    }

    // Bij het verlaten de cookies van de WebView terug aan de API geven en de WebView opruimen.
    DisposableEffect(Unit) {
        onDispose {
            // `runCatching` lets the WebView cleanup on the next line still run if reading or
            // importing the cookies throws.
            runCatching { vm.api.importSiteCookies(android.webkit.CookieManager.getInstance().getCookie(vm.api.baseUrl)) }
            // Loading a blank page before `destroy` replaces the studio page, so its scripts and
            // any capture end before the view is released.
            webView?.apply { loadUrl("about:blank"); stopLoading(); destroy() }
        }
    }

    // While the WebView is not yet created, or has no history, back leaves the screen.
    BackHandler { webView?.let { if (it.canGoBack()) it.goBack() else onBack() } ?: onBack() }

    Column(Modifier.fillMaxSize()) {
        TopAppBar(
            title = { Text(title, modifier = Modifier.marquee(), maxLines = 1, overflow = TextOverflow.Ellipsis) },
            navigationIcon = { IconButton(onClick = onBack) { Icon(Ic.Back, null) } },
            actions = { IconButton(onClick = { webView?.reload() }) { Icon(Ic.Refresh, null) } },
            colors = TopAppBarDefaults.topAppBarColors(containerColor = StColors.bg),
        )
        // The bar is hidden at 0 (nothing started) and at 100 (done), and is shown only while a
        // page is loading.
        if (progress in 1..99) LinearProgressIndicator({ progress / 100f }, Modifier.fillMaxWidth(), color = StColors.teal)
        error?.let { Text(it, Modifier.padding(12.dp), style = MaterialTheme.typography.bodySmall, color = StColors.down) }

        if (!ready) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        } else AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { c ->
                WebView(c).apply {
                    layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                    setBackgroundColor(android.graphics.Color.parseColor("#0B1220"))
                    settings.javaScriptEnabled = true
                    settings.domStorageEnabled = true
                    // This lets the page start media from script without a tap.
                    settings.mediaPlaybackRequiresUserGesture = false
                    // The app's own agent string is added to the default one rather than replacing
                    // it.
                    settings.userAgentString = settings.userAgentString + " " + USER_AGENT
                    // Renderer belangrijk houden en met hardwarelagen tekenen.
                    setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false)
                    setLayerType(android.view.View.LAYER_TYPE_HARDWARE, null)
                    android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
                    webViewClient = object : WebViewClient() {
                        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                            val host = request.url.host
                            // Zelfde site in de WebView houden, al het andere extern openen.
                            return if (host == baseHost) false else { Links.open(ctx, request.url.toString()); true }
                        }
                    }
                    webChromeClient = object : WebChromeClient() {
                        // This runs on the WebView's callback and writes into Compose state, which
                        // redraws the progress bar.
                        override fun onProgressChanged(view: WebView, newProgress: Int) { progress = newProgress }
                        override fun onPermissionRequest(request: PermissionRequest) {
                            // Alleen toestaan voor onze eigen host en alleen de gevraagde media.
                            if (request.origin.host != baseHost) { request.deny(); return }
                            // Collects only the Android permissions the app does not yet hold for
                            // the media the page asked for.
                            val needed = mutableListOf<String>()
                            if (request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) &&
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) needed += Manifest.permission.CAMERA
                            if (request.resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) &&
                                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) needed += Manifest.permission.RECORD_AUDIO
                            // With nothing to ask, the whole requested resource list is granted
                            // directly and no dialog is shown.
                            if (needed.isEmpty()) { request.grant(request.resources); return }
                            // Only one request can wait for the dialog; a second one arriving
                            // meanwhile is denied straight away.
                            if (pendingRequest != null) { request.deny(); return }
                            pendingRequest = request
                            permLauncher.launch(needed.toTypedArray())
                        }
                    }
                    loadUrl(url)
                    // Stored after `loadUrl`, so back, refresh and dispose act on this WebView.
                    webView = this
                }
            },
        )
    }
}
