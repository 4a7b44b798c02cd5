// Local stand-in for the app's web API server, for tests and the start command (never shipped in
// the app). This file: the in-memory state, loaded from stubs/seed.json, plus JSON, time and media
// helpers (generated WAV audio and PNG/JPEG images).
package stubs

import kotlinx.serialization.json.*
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom
import java.time.*
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

// ---- JSON helpers: nulls inside objects are left out, so the app never sees null for a non-null field.
internal fun jv(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Map<*, *> -> JsonObject(v.entries.filter { it.value != null }.associate { it.key.toString() to jv(it.value) })
    is Iterable<*> -> JsonArray(v.map { jv(it) })
    else -> JsonPrimitive(v.toString())
}
internal fun obj(vararg p: Pair<String, Any?>) = jv(linkedMapOf(*p)) as JsonObject
internal fun JsonObject.s(k: String, d: String = "") = (this[k] as? JsonPrimitive)?.contentOrNull ?: d
internal fun JsonObject.i(k: String, d: Int = 0) = (this[k] as? JsonPrimitive)?.intOrNull ?: d
internal fun JsonObject.b(k: String) = (this[k] as? JsonPrimitive)?.booleanOrNull ?: false
internal fun JsonObject.a(k: String) = (this[k] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
internal fun JsonObject.strs(k: String) = (this[k] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()

// ---- time and tokens
internal fun now() = System.currentTimeMillis() / 1000
internal val zone: ZoneId get() = ZoneId.systemDefault()
internal fun at(ts: Long): LocalDateTime = LocalDateTime.ofInstant(Instant.ofEpochSecond(ts), zone)
internal fun hhmm(ts: Long) = "%02d:%02d".format(at(ts).hour, at(ts).minute)
internal fun stamp(ts: Long) = at(ts).toString().replace('T', ' ').take(16)
private val rng = SecureRandom()
internal fun token(bytes: Int = 16) = ByteArray(bytes).also { rng.nextBytes(it) }.joinToString("") { "%02x".format(it) }
internal fun digits(n: Int) = (1..n).map { rng.nextInt(10) }.joinToString("")
internal fun roll(n: Int) = rng.nextInt(n)
internal val DAYS = listOf("maandag", "dinsdag", "woensdag", "donderdag", "vrijdag", "zaterdag", "zondag")

// ---- model
class User(val id: Int, var username: String, var email: String, var password: String, val admin: Boolean,
           var twofa: String, val created: Long = now() - 86400 * 200)
class Dj(val id: Int, var stationId: Int, var name: String, var showTitle: String, var camEnabled: Boolean,
         var login: String, var password: String)
class Show(val id: Int, var weekday: Int, var start: String, var end: String, var title: String,
           var host: String, var description: String)
class Msg(val id: Long, val name: String, val text: String, val t: Long = now(), var status: String = "visible",
          val badge: String? = null, val host: Boolean = false, var reports: Int = 0, var reply: String? = null)
class SongReq(val id: Long, val song: String, val name: String, val message: String, var status: String = "new",
              val created: Long = now(), var handled: Long? = null)
class Feed { val items = mutableListOf<Msg>(); val gone = mutableListOf<Long>(); val blocked = mutableSetOf<String>() }
class Cam(val token: String, val host: String, val stations: List<Int>, val since: Long = now()) {
    var caption = ""; var viewers = 0; var snap: ByteArray? = null; var snapV = 0L; var seen = now()
    val toHost = mutableListOf<JsonObject>(); val toPeer = mutableMapOf<String, MutableList<JsonObject>>()
}
class Listener(val email: String, var name: String, var data: JsonObject = JsonObject(emptyMap()))
class Event(val f: Map<String, String>, val at: Long = now())

class Station(val id: Int, var name: String, var slug: String, var ownerId: Int, val color: Int) {
    val cats = mutableListOf<String>()
    val edit = linkedMapOf<String, String>()      // ManageEdit text fields (base_url, website_url, city, about, …)
    val look = linkedMapOf<String, String>()      // accent, notice, notice_link, notice_style, low_url
    val socials = linkedMapOf<String, String>()
    var online = true; var listeners = 0; var bitrate = 128; var format = "mp3"; var catalog = false
    var tracks = listOf<String>()
    var chatOn = false; var offlinePush = false; var notifyOffline = false
    var requestsMode = "off"; var guestbookMode = "open"
    var votes = 0; var votes24 = 0; var votesMonth = 0; var votesWeek = 0; var listens24 = 0
    val voteLog = mutableListOf<Long>(); val voted = mutableMapOf<String, Long>()
    var logo: ByteArray? = null; var logoOn = true; var logoV = 1L; var bg: ByteArray? = null; var bgV = 0L
    val schedule = mutableListOf<Show>(); val gb = mutableListOf<Msg>(); val requests = mutableListOf<SongReq>()
    val formTokens = mutableSetOf<String>()
    var mbMode = "off"; var mbApp = false; var mbPush = true; val mb = mutableListOf<Msg>()
    val chat = Feed(); val camChat = Feed(); val reacts = mutableListOf<Msg>()   // name = reaction key
    var camOn = false; var cam: Cam? = null
    val broadcasts = mutableListOf<Long>(); var sentTo: Int? = null
    val seen = mutableListOf<Triple<Long, Boolean, Int>>()   // (time, online, listeners) of each reported count
    val created = now() - 86400L * (10 + id * 30)

    fun songAt(slot: Long) = tracks[((slot + id) % tracks.size).toInt()]
    fun song(): String? = if (online && tracks.isNotEmpty()) songAt(now() / SLOT) else null
    /** The listener count reported now; each report is kept in [seen] for the listener figures. */
    fun listenersNow() = (if (online) listeners else 0).also { seen += Triple(now(), online, it) }
    /** The counts in [seen] taken in the [len] seconds from [from]. */
    fun seenIn(from: Long, len: Long) = seen.filter { it.first in from until from + len }
    fun totalVotes() = votes + voteLog.size
    fun votesSince(base: Int, from: Long) = base + voteLog.count { it >= from }
    fun weekVotes() = votesSince(votesWeek, weekStart())
    /** The running cam session; one whose host stopped polling for a minute counts as ended. */
    fun liveCam() = cam?.takeIf { now() - it.seen < 60 }
    fun handles(u: User?, d: Dj?) = u != null && (u.admin || u.id == ownerId) || d?.stationId == id

    companion object { const val SLOT = 180L }
}

internal fun weekStart(t: Long = now()): Long = LocalDate.ofInstant(Instant.ofEpochSecond(t), zone).let { it.minusDays(it.dayOfWeek.value - 1L) }.atStartOfDay(zone).toEpochSecond()

/** The occurrence of a weekly show that is running at [t] or comes next: (start, end) in epoch seconds. */
internal fun Show.span(t: Long = now()): Pair<Long, Long> {
    val monday = LocalDate.ofInstant(Instant.ofEpochSecond(weekStart(t)), zone)
    fun tm(x: String) = runCatching { LocalTime.parse(x) }.getOrDefault(LocalTime.MIDNIGHT)
    for (w in -1..1) {
        val d = monday.plusDays(7L * w + weekday)
        val s = d.atTime(tm(start)).atZone(zone).toEpochSecond()
        val e = d.atTime(tm(end)).atZone(zone).toEpochSecond().let { if (it <= s) it + 86400 else it }
        if (e > t) return s to e
    }
    return 0L to 0L
}

/** Everything the server remembers. Loaded from the seed; all handlers mutate it under one lock. */
class StubState(seed: JsonObject) {
    var base = ""
    private var seq = 1000L
    fun nextId() = ++seq

    val categories = seed.a("categories").map { it.s("key") to it.s("label") }
    val users = seed.a("users").map { User(it.i("id"), it.s("username"), it.s("email"), it.s("password"), it.b("is_admin"), it.s("twofa_code")) }.toMutableList()
    val djs = seed.a("djs").map { Dj(it.i("id"), it.i("station"), it.s("name"), it.s("show_title"), it.b("cam_enabled"), it.s("login"), it.s("password")) }.toMutableList()
    val listeners = seed.a("listeners").associate { it.s("email") to Listener(it.s("email"), it.s("name")) }.toMutableMap()
    val stations = seed.a("stations").map { loadStation(it) }.toMutableList()
    val chart = seed["chart"]?.jsonObject ?: obj()
    val contest = seed["contest"]?.jsonObject ?: obj()
    val apk = seed["apk"]?.jsonObject ?: obj()
    val config = linkedMapOf<String, JsonElement>().apply { putAll(seed["config"]?.jsonObject ?: obj()) }
    val configImg = mutableMapOf<String, Pair<String, ByteArray>>()   // kind -> (mime, bytes)

    val sessions = mutableMapOf<String, Session>()                      // cookie value -> session
    val djTokens = mutableMapOf<String, Int>()                           // X-DJ-Token -> dj id
    val camCsrf = mutableMapOf<String, String>()                         // cam csrf token -> "u<id>" or "d<id>"
    val handoffs = mutableMapOf<String, Pair<String, String>>()          // one-time token -> (session, path)
    val codes = mutableMapOf<String, String>()                           // listener email -> code
    val listenerTokens = mutableMapOf<String, String>()                  // X-Listener-Token -> email
    val caps = mutableMapOf<String, String>()                            // captcha key -> sum shown, e.g. "4+7"
    val thumbs = mutableMapOf<String, MutableMap<String, Triple<Int, Long, Int>>>() // song -> device -> (vote, ts, station)
    val hits = mutableListOf<Triple<Int, Long, String>>()                // station, ts, device
    val events = mutableListOf<Event>()
    val pushRegs = linkedMapOf<String, Map<String, String>>()
    val crashes = mutableListOf<Event>(); val crashDone = mutableSetOf<Int>()
    val downloads = mutableListOf<Event>()
    val adminPushes = mutableListOf<Event>()
    val media = mutableMapOf<String, ByteArray>()                        // generated audio and update file

    class Session(var userId: Int? = null, var djId: Int? = null)

    fun station(id: Any?) = stations.firstOrNull { it.id.toString() == id?.toString() }
    fun user(id: Int?) = users.firstOrNull { it.id == id }
    fun dj(id: Int?) = djs.firstOrNull { it.id == id }

    private fun loadStation(o: JsonObject) = Station(o.i("id"), o.s("name"), o.s("slug"), o.i("owner"),
        Color.decode(o.s("color", "#607D8B")).rgb).apply {
        cats += o.strs("categories"); online = o.b("online"); listeners = o.i("listeners"); bitrate = o.i("bitrate", 128)
        format = o.s("format", "mp3"); catalog = o.b("is_catalog"); tracks = o.strs("tracks")
        for (k in listOf("base_url", "website_url", "request_url", "vote_url", "city", "about")) edit[k] = o.s(k)
        edit["phone_number"] = o.s("phone"); edit["fm_frequency"] = o.s("fm")
        requestsMode = o.s("requests_mode", "off"); chatOn = o.b("chat_on"); bgV = o.i("bg_v").toLong()
        votes = o.i("votes"); votes24 = o.i("votes_24h"); votesMonth = o.i("votes_month"); votesWeek = o.i("votes_week")
        listens24 = o.i("listens_24h")
        (o["history"] as? JsonArray).orEmpty().forEachIndexed { i, n -> seen += Triple(now() - (i + 1) * 3600L, true, n.jsonPrimitive.int) }   // hourly, newest first
        for (sh in o.a("schedule")) for (d in sh.strs("days"))
            schedule += Show(nextId().toInt(), d.toInt(), sh.s("start"), sh.s("end"), sh.s("title"), sh.s("host"), sh.s("description"))
        for (g in o.a("guestbook")) gb += Msg(nextId(), g.s("name"), g.s("message"), now() - 7200, reports = g.i("reports"))
        o["msgbar"]?.jsonObject?.let { m ->
            mbMode = m.s("mode", "on"); mbApp = m.b("app")
            for (x in m.a("items")) mb += Msg(nextId(), x.s("name"), x.s("message"), now() - 3600)
        }
        for (c in o.a("chat")) chat.items += Msg(nextId(), c.s("name"), c.s("text"), now() - 600)
        for (q in o.a("requests")) requests += SongReq(nextId(), q.s("song"), q.s("name"), q.s("message"), q.s("status", "new"), now() - 1800)
    }
}

// ---- media
private fun encode(img: BufferedImage, fmt: String) = ByteArrayOutputStream().also { ImageIO.write(img, fmt, it) }.toByteArray()

/** A solid image of one colour (fmt "png" or "jpg"). */
internal fun solid(w: Int, h: Int, rgb: Int, fmt: String = "png"): ByteArray {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { color = Color(rgb); fillRect(0, 0, w, h); dispose() }
    return encode(img, fmt)
}

/** A captcha PNG that shows [text] (digits, '+' and '=') drawn as seven-segment glyphs, so no fonts are needed. */
internal fun captchaPng(text: String): ByteArray {
    val img = BufferedImage(24 + text.length * 22, 48, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color(245, 245, 240); g.fillRect(0, 0, img.width, img.height); g.color = Color(30, 30, 90)
    val seg = arrayOf(intArrayOf(2, 2, 12, 3), intArrayOf(13, 3, 3, 16), intArrayOf(13, 21, 3, 16), intArrayOf(2, 36, 12, 3),
        intArrayOf(0, 21, 3, 16), intArrayOf(0, 3, 3, 16), intArrayOf(2, 19, 12, 3))
    val map = listOf("abcdef", "bc", "abged", "abgcd", "fgbc", "afgcd", "afgedc", "abc", "abcdefg", "abfgcd")
    text.forEachIndexed { n, ch ->
        val x = 12 + n * 22; val y = 4
        when {
            ch.isDigit() -> map[ch - '0'].forEach { s -> seg[s - 'a'].let { r -> g.fillRect(x + r[0], y + r[1], r[2], r[3]) } }
            ch == '+' -> { g.fillRect(x + 1, y + 19, 14, 3); g.fillRect(x + 7, y + 13, 3, 15) }
            ch == '=' -> { g.fillRect(x + 1, y + 15, 14, 3); g.fillRect(x + 1, y + 24, 14, 3) }
        }
    }
    g.dispose()
    return encode(img, "png")
}

/** A mono 16-bit WAV with a sine tone. */
internal fun wav(freq: Double, rate: Int, secs: Int): ByteArray {
    val n = rate * secs
    val b = ByteBuffer.allocate(44 + n * 2).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + n * 2).put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1)
        .putInt(rate).putInt(rate * 2).putShort(2).putShort(16).put("data".toByteArray()).putInt(n * 2)
    for (i in 0 until n) b.putShort((sin(2 * PI * freq * i / rate) * 6000).toInt().toShort())
    return b.array()
}
