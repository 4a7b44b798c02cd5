// Local stand-in for the app's web API server, for tests and the start command (never shipped in
// the app). This file: the server itself on the JDK's built-in HTTP server (start/stop/baseUrl),
// request and response plumbing, routing, and the accessors that tests read.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StubServer private constructor(private val http: HttpServer, private val pool: ExecutorService, internal val st: StubState) {
    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    fun stop() { http.stop(0); pool.shutdownNow() }

    /** The last one-time code sent to a listener e-mail address (no mail is sent; it is also printed). */
    fun lastListenerCode(email: String): String? = synchronized(st) { st.codes[email.trim().lowercase()] }
    /** Stored push registrations: FCM token -> the posted fields (favs, live, cam, requests, lang, v). */
    fun pushRegistrations(): Map<String, Map<String, String>> = synchronized(st) { st.pushRegs.toMap() }
    /** Stored tracking events (`a=track` fields plus `at`). */
    fun trackedEvents(): List<Map<String, String>> = synchronized(st) { st.events.map { it.f + ("at" to it.at.toString()) } }
    /** Stored crash reports (`/admin_app?a=crash` fields plus `at`). */
    fun crashReports(): List<Map<String, String>> = synchronized(st) { st.crashes.map { it.f + ("at" to it.at.toString()) } }
    /** The answer to a message-bar captcha key (the digits drawn in its image), or null if unknown or used. */
    fun captchaAnswer(cap: String): String? = synchronized(st) { st.caps[cap]?.split('+')?.sumOf { it.toInt() }?.toString() }
    /** Number of `/listen_hit` calls recorded for a station. */
    fun listenHits(stationId: Int): Int = synchronized(st) { st.hits.count { it.first == stationId } }

    companion object {
        fun start(port: Int = 0, seed: File = seedFile()): StubServer {
            System.setProperty("java.awt.headless", "true")
            val st = StubState(Json.parseToJsonElement(seed.readText()).jsonObject)
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val pool = Executors.newCachedThreadPool()
            http.executor = pool
            val s = StubServer(http, pool, st)
            st.base = s.baseUrl
            http.createContext("/") { ex -> s.serve(ex) }
            http.start()
            return s
        }

        private fun seedFile(): File = System.getProperty("stubs.seed")?.let(::File)
            ?: listOf(File("stubs/seed.json"), File("../stubs/seed.json"), File("main/stubs/seed.json")).firstOrNull { it.exists() }
            ?: File("stubs/seed.json")
    }

    private fun serve(ex: HttpExchange) {
        val r = Req(ex)
        val resp = try {
            synchronized(st) { st.route(r) }
        } catch (t: Throwable) {
            t.printStackTrace()
            json(obj("ok" to false, "error" to "Serverfout: ${t.message}"), 500)
        }
        ex.responseHeaders.set("Content-Type", resp.type)
        ex.responseHeaders.set("Cache-Control", "no-store")
        r.setCookies.forEach { ex.responseHeaders.add("Set-Cookie", it) }
        resp.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
        if (resp.stream != null && r.method != "HEAD") {
            ex.sendResponseHeaders(resp.code, 0)
            runCatching { ex.responseBody.use { resp.stream.invoke(it) } }   // ends when the client hangs up
            return ex.close()
        }
        val empty = resp.body.isEmpty() || r.method == "HEAD"
        ex.sendResponseHeaders(resp.code, if (empty) -1 else resp.body.size.toLong())
        if (!empty) ex.responseBody.use { it.write(resp.body) }
        ex.close()
    }
}

/**
 * Starts the stand-in server on the given port (default 8080) and keeps it running. An optional
 * second argument replaces the base used in returned URLs (e.g. http://10.0.2.2:8080 for an emulator).
 */
fun main(args: Array<String>) {
    val s = StubServer.start(args.firstOrNull()?.toIntOrNull() ?: 8080)
    args.getOrNull(1)?.let { s.st.base = it.trimEnd('/') }
    println("Stub API server at ${s.baseUrl}, URLs in replies use ${s.st.base}")
    Thread.currentThread().join()
}

// ---- request / response
class Resp(val code: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap(),
           /** Writes a body of unknown length (sent chunked) in place of [body]. */
           val stream: ((java.io.OutputStream) -> Unit)? = null)

internal fun json(e: JsonElement, code: Int = 200) = Resp(code, "application/json; charset=utf-8", e.toString().toByteArray())
internal fun ok(vararg p: Pair<String, Any?>) = json(obj("ok" to true, *p))
internal fun err(msg: String, vararg p: Pair<String, Any?>) = json(obj("ok" to false, "error" to msg, *p))
internal fun bytes(type: String, b: ByteArray) = Resp(200, type, b)
internal fun redirect(to: String) = Resp(302, "text/plain", ByteArray(0), mapOf("Location" to to))
internal fun page(title: String, body: String = "") = Resp(200, "text/html; charset=utf-8",
    ("<!doctype html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width'><title>${esc(title)}</title>" +
        "</head><body style='font-family:sans-serif'><h1>${esc(title)}</h1>$body</body></html>").toByteArray())
internal fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")

internal fun parseQs(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
    val k = it.substringBefore('='); val v = it.substringAfter('=', "")
    URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
}

class Req(ex: HttpExchange) {
    val method: String = ex.requestMethod
    val path: String = ex.requestURI.path
    val query = parseQs(ex.requestURI.rawQuery)
    val headers = ex.requestHeaders
    val body: ByteArray = ex.requestBody.readBytes()
    val ctype = headers.getFirst("Content-Type").orEmpty()
    val ip: String = ex.remoteAddress.address.hostAddress
    val cookies = headers["Cookie"].orEmpty().flatMap { it.split(';') }
        .associate { it.substringBefore('=').trim() to it.substringAfter('=', "").trim() }
    /** File parts of a multipart body: name -> bytes. */
    val files = mutableMapOf<String, ByteArray>()
    val form: Map<String, String> = when {
        ctype.startsWith("application/x-www-form-urlencoded") -> parseQs(String(body, Charsets.UTF_8))
        ctype.startsWith("multipart/") -> multipart()
        else -> emptyMap()
    }
    val setCookies = mutableListOf<String>()

    fun p(k: String): String? = form[k] ?: query[k]
    fun s(k: String) = p(k)?.trim().orEmpty()
    fun n(k: String) = p(k)?.trim()?.toLongOrNull() ?: 0L
    fun flag(k: String) = p(k) == "1" || p(k) == "true" || p(k) == "on"
    fun h(k: String): String? = headers.getFirst(k)
    /** Per-device identity for votes and thumbs: a `dev` cookie if the client has one, else its IP. */
    val device get() = cookies["dev"] ?: "ip:$ip"
    val isImageUpload get() = ctype.startsWith("image/") || ctype.startsWith("application/octet-stream")

    private fun multipart(): Map<String, String> {
        val boundary = "--" + ctype.substringAfter("boundary=").trim('"')
        val text = String(body, Charsets.ISO_8859_1)
        val out = mutableMapOf<String, String>()
        for (part in text.split(boundary).drop(1)) {
            if (part.startsWith("--")) break
            val head = part.substringBefore("\r\n\r\n")
            val data = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: continue
            if ("filename=" in head) files[name] = data.toByteArray(Charsets.ISO_8859_1)
            else out[name] = String(data.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
        }
        return out
    }
}

// ---- routing
internal fun StubState.route(r: Req): Resp {
    val p = r.path.trimEnd('/').ifEmpty { "/" }
    return when {
        p == "/app_api" -> appApi(r)
        p == "/app_auth" -> appAuth(r)
        p == "/listener" -> listener(r)
        p == "/admin_app" -> adminApp(r)
        p == "/stream_nowplaying" -> json(nowPlaying(r))
        p == "/public_stream_data" -> json(history(r))
        p == "/song_thumb" -> songThumb(r)
        p == "/rate_stream" -> vote(r)
        p == "/listen_hit" -> listenHit(r)
        p == "/msgbar_api" -> msgbarPublic(r)
        p == "/app_msgbar" -> msgbarOwner(r)
        p == "/station_chat" -> stationChat(r)
        p == "/cam_chat" -> camChatGet(r)
        p == "/cam_chat_post" -> camChatPost(r)
        p == "/cam_react" -> camReact(r)
        p == "/cam_signal" -> camSignal(r)
        p == "/widget_cam" -> widgetCam(r)
        p == "/app_handoff" -> handoffLanding(r)
        p.startsWith("/stream/") -> audio(r, p)
        p.startsWith("/assets/") -> asset(p)
        p.startsWith("/apk/") || p == "/app_download" || p == "/app/download" -> apkFile(r, p)
        else -> htmlPage(r, p)
    }
}

/** The session behind the request's EVSESS cookie, if any. */
internal fun StubState.session(r: Req) = r.cookies["EVSESS"]?.let { sessions[it] }
internal fun StubState.currentUser(r: Req) = user(session(r)?.userId)
internal fun StubState.currentDj(r: Req) = dj(r.h("X-DJ-Token")?.let { djTokens[it] } ?: session(r)?.djId)
