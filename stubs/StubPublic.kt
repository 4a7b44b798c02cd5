// Local stand-in for the app's web API server, for tests and the start command (never shipped in
// the app). This file: the public endpoints (catalogue, now playing, votes, thumbs, message bar,
// station chat, listener accounts) and the files it serves (audio, images, update file, pages).
package stubs

import kotlinx.serialization.json.*
import java.net.URLEncoder
import java.time.LocalDate
import java.time.temporal.IsoFields

internal fun JsonObject.l(k: String) = (this[k] as? JsonPrimitive)?.longOrNull ?: 0L
internal fun String?.nz() = this?.takeIf { it.isNotBlank() }
internal fun artistTitle(song: String?) = song?.split(" - ", limit = 2)?.let { if (it.size == 2) it[0] to it[1] else null to it[0] } ?: (null to null)
internal fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

// ---- URLs, all on this server's own base
internal fun StubState.logoUrl(s: Station) = if (s.logoOn) "$base/assets/uploads/logo/station-${s.id}.png?v=${s.logoV}" else null
internal fun StubState.artUrl(song: String) = "$base/assets/art/${song.hashCode().toUInt()}.png"
internal fun StubState.pageUrl(s: Station) = "$base/s/${s.slug}"
internal fun StubState.camUrl(s: Station) = "$base/widget_cam?id=${s.id}&label=0"
internal fun StubState.lowUrl(s: Station) = s.look["low_url"].nz() ?: "$base/stream/${s.id}.wav?low=1"

internal fun StubState.stationJson(s: Station, r: Req): JsonObject {
    val song = s.song(); val (artist, title) = artistTitle(song); val cam = s.liveCam()
    return obj("id" to s.id, "name" to s.name, "slug" to s.slug, "logo_url" to logoUrl(s), "page_url" to pageUrl(s),
        "website_url" to s.edit["website_url"].nz(), "request_url" to s.edit["request_url"].nz(),
        "phone" to s.edit["phone_number"].nz(), "city" to s.edit["city"].nz(), "fm" to s.edit["fm_frequency"].nz(),
        "categories" to s.cats, "is_catalog" to s.catalog, "kind" to "radio", "server_type" to "icecast",
        "is_online" to s.online, "listeners" to s.listenersNow(), "bitrate" to s.bitrate, "format" to s.format,
        "title" to song, "artist" to artist, "song_title" to title, "art_url" to song?.let { artUrl(it) },
        "play_url" to "/stream/${s.id}.wav", "direct_url" to "$base/stream/${s.id}.wav",
        "votes" to s.totalVotes(), "votes_24h" to s.votesSince(s.votes24, now() - 86400),
        "votes_month" to s.votesSince(s.votesMonth, now() - 30 * 86400), "listens_24h" to listens24(s),
        "next_vote_at" to s.voted[r.device]?.plus(86400)?.takeIf { it > now() }, "checked_at" to stamp(now()),
        "cam_live" to (cam != null), "cam_host" to cam?.host, "cam_caption" to cam?.caption.nz(), "cam_url" to camUrl(s))
}
internal fun StubState.listens24(s: Station) = s.listens24 + hits.count { it.first == s.id && it.second > now() - 86400 }

internal fun StubState.showJson(s: Station, sh: Show): JsonObject {
    val (a, b) = sh.span()
    return obj("id" to sh.id, "title" to sh.title, "host" to sh.host.nz(), "description" to sh.description.nz(),
        "weekday" to sh.weekday, "start" to sh.start, "end" to sh.end, "start_ts" to a, "end_ts" to b,
        "station_id" to s.id, "station_name" to s.name, "logo_url" to logoUrl(s))
}

// ---- /app_api
internal fun StubState.appApi(r: Req): Resp = when (r.s("a")) {
    "stations" -> {
        val gz = stations.filter { "geheimezender" in it.cats }
        ok("total_listeners" to stations.filter { it.online }.sumOf { it.listeners },
            "online_count" to stations.count { it.online }, "total_count" to stations.size, "server_time" to now(),
            "gz" to obj("listeners" to gz.filter { it.online }.sumOf { it.listeners }, "online" to gz.count { it.online }, "time" to hhmm(now())),
            "stations" to stations.map { stationJson(it, r) })
    }
    "categories" -> ok("categories" to categories.map { obj("key" to it.first, "label" to it.second) })
    "config" -> json(configJson())
    "chart" -> chartJson()
    "contest" -> contestJson()
    "schedule" -> station(r.p("id"))?.let { s ->
        val shows = s.schedule.sortedWith(compareBy({ it.weekday }, { it.start })).map { showJson(s, it) }
        ok("now" to now(), "shows" to shows, "items" to shows)
    } ?: err("Onbekend station.")
    "guide" -> {
        val items = stations.flatMap { s -> s.schedule.map { s to it } }.map { (s, sh) -> showJson(s, sh) }
            .filter { it.l("end_ts") > now() && it.l("start_ts") < now() + 86400 }.sortedBy { it.l("start_ts") }
        ok("now" to now(), "items" to items, "shows" to items)
    }
    "song_search" -> {
        val q = r.s("q").lowercase()
        val hits = if (q.length < 3) emptyList() else stations.filter { it.online && it.tracks.isNotEmpty() }.flatMap { s ->
            val cur = now() / Station.SLOT
            (0L until 40L).map { cur - it }.map { s.songAt(it) to it * Station.SLOT }
                .filter { q in it.first.lowercase() }.distinctBy { it.first }
                .map { (song, ts) -> obj("station_id" to s.id, "station_name" to s.name, "logo_url" to logoUrl(s), "song" to song, "last_ts" to ts) }
        }.sortedByDescending { it.l("last_ts") }
        ok("now" to now(), "items" to hits)
    }
    else -> err("Onbekende actie.")
}

internal fun StubState.configJson(): JsonObject = JsonObject(mapOf("ok" to JsonPrimitive(true)) + config +
    configImg.keys.associate { k -> "${k}_url" to JsonPrimitive("$base/assets/uploads/app/$k?v=${config["v"] ?: 0}") })

private fun StubState.chartJson(): Resp {
    val items = chart.a("items").mapIndexed { i, it ->
        val rank = i + 1; val prev = it["prev"]?.jsonPrimitive?.intOrNull
        val text = "${it.s("artist")} - ${it.s("title")}"
        obj("rank" to rank, "title" to it.s("title"), "artist" to it.s("artist"), "text" to text, "art_url" to artUrl(text),
            "plays" to it.i("plays"), "stations" to stations.count { s -> text in s.tracks },
            "move" to when { prev == null -> "new"; prev > rank -> "up"; prev < rank -> "down"; else -> "same" },
            "delta" to (prev?.let { kotlin.math.abs(it - rank) } ?: 0), "prev" to prev)
    }
    return ok("period" to chart.s("period"), "station_count" to stations.size, "total_plays" to items.sumOf { it.i("plays") }, "items" to items)
}

private fun StubState.contestJson(): Resp {
    fun entry(s: Station, votes: Int) = obj("id" to s.id, "name" to s.name, "slug" to s.slug, "logo_url" to logoUrl(s), "votes" to votes)
    val w = contest["winner"]?.jsonObject
    val winner = w?.let { station(it.i("station")) }?.let { JsonObject(entry(it, w.i("votes")) + ("period" to JsonPrimitive(w.s("period")))) }
    return ok("title" to contest.s("title"), "period" to "Week ${LocalDate.now(zone).get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)}",
        "weekly" to (contest["weekly"]?.jsonPrimitive?.booleanOrNull ?: true), "days_left" to 7 - LocalDate.now(zone).dayOfWeek.value,
        "standings" to stations.sortedByDescending { it.weekVotes() }.map { entry(it, it.weekVotes()) }, "winner" to winner)
}

// ---- now playing, listener history
internal fun StubState.nowPlaying(r: Req): JsonObject {
    val s = station(r.p("id")) ?: return obj()
    val song = s.song(); val (artist, title) = artistTitle(song)
    val cur = now() / Station.SLOT
    val recent = if (song == null) emptyList() else (0 until r.n("count").toInt().coerceIn(1, 50)).map { i ->
        val t = s.songAt(cur - i); val (a, ti) = artistTitle(t)
        obj("artist" to a, "title" to ti, "text" to t, "art_url" to artUrl(t), "is_current" to (i == 0), "time" to hhmm((cur - i) * Station.SLOT))
    }
    val spans = s.schedule.map { it to it.span() }.sortedBy { it.second.first }
    fun info(sh: Show?) = sh?.let { obj("title" to it.title, "host" to it.host.nz(), "description" to it.description.nz(),
        "start" to it.start, "end" to it.end, "day" to DAYS[it.weekday]) }
    return obj("station" to s.name, "page_url" to pageUrl(s), "logo_url" to logoUrl(s), "is_online" to s.online,
        "listeners" to s.listenersNow(), "title" to song, "artist" to artist, "song_title" to title,
        "art_url" to song?.let { artUrl(it) }, "checked_at" to stamp(now()), "play_src" to r.s("src").ifEmpty { "web" },
        "recent" to recent, "show_now" to info(spans.firstOrNull { it.second.first <= now() }?.first),
        "show_next" to info(spans.firstOrNull { it.second.first > now() }?.first))
}

internal fun StubState.history(r: Req): JsonObject {
    val s = station(r.p("id")) ?: return obj()
    val hours = (r.n("hours").takeIf { it > 0 } ?: 24).coerceAtMost(24 * 14).toInt()
    val top = now() / 3600 * 3600
    val ts = (hours - 1 downTo 0).map { top - it * 3600L }
    // Each hour's highest count recorded while online (Station.seen); an hour without one is a gap.
    return obj("labels" to ts.map { stamp(it) }, "listeners" to ts.map { t -> s.seenIn(t, 3600).filter { it.second }.maxOfOrNull { it.third } })
}

// ---- votes, thumbs, listen hits
internal fun StubState.vote(r: Req): Resp {
    val s = station(r.p("stream_id") ?: r.p("id")) ?: return err("Onbekend station.")
    val last = s.voted[r.device]
    val again = last != null && now() - last < 86400
    if (!again) { s.voted[r.device] = now(); s.voteLog += now() }
    return ok("already_voted" to again, "total_votes" to s.totalVotes(), "votes_24h" to s.votesSince(s.votes24, now() - 86400),
        "votes_month" to s.votesSince(s.votesMonth, now() - 30 * 86400), "next_vote_at" to s.voted[r.device]!! + 86400,
        "message" to if (again) "Je hebt vandaag al op ${s.name} gestemd." else "Bedankt voor je stem op ${s.name}!")
}

internal fun StubState.listenHit(r: Req): Resp {
    val s = station(r.p("id")) ?: return err("Onbekend station.")
    hits += Triple(s.id, now(), r.device)
    return ok()
}

/** Songs with their thumbs, optionally only for one station and only within [days]: song -> (up, down, stations). */
private fun StubState.thumbTotals(days: Long, sid: Int?) = thumbs.mapValues { (_, m) ->
    m.values.filter { it.second > now() - days * 86400 && (sid == null || it.third == sid) }
}.filterValues { it.isNotEmpty() }.map { (song, v) -> Triple(song, v.count { it.first > 0 } to v.count { it.first < 0 }, v.map { it.third }.toSet().size) }

internal fun StubState.songThumb(r: Req): Resp {
    if (r.p("top") == "1") {
        val days = r.n("days").takeIf { it > 0 } ?: 7
        val rows = thumbTotals(days, r.p("sid")?.toIntOrNull()).filter { it.second.first > 0 }
            .sortedWith(compareBy({ -it.second.first }, { it.second.second })).take(r.n("limit").takeIf { it > 0 }?.toInt() ?: 25)
        return ok("days" to days, "items" to rows.mapIndexed { i, (song, ud, n) ->
            val (a, t) = artistTitle(song)
            obj("rank" to i + 1, "song" to song, "artist" to (a ?: ""), "title" to (t ?: ""), "up" to ud.first, "down" to ud.second, "stations" to n)
        })
    }
    val s = station(r.p("sid")) ?: return err("Onbekend station.")
    if (r.p("owner") == "1") {
        if (!s.handles(currentUser(r), currentDj(r))) return err("Niet ingelogd.")
        val days = r.n("days").takeIf { it > 0 } ?: 30
        val rows = thumbTotals(days, s.id).map { obj("song" to it.first, "up" to it.second.first, "down" to it.second.second) }
        return ok("days" to days, "up_total" to rows.sumOf { it.i("up") }, "down_total" to rows.sumOf { it.i("down") },
            "loved" to rows.filter { it.i("up") > 0 }.sortedByDescending { it.i("up") },
            "disliked" to rows.filter { it.i("down") > 0 }.sortedByDescending { it.i("down") })
    }
    val song = s.song() ?: return ok()
    val m = thumbs.getOrPut(song) { mutableMapOf() }
    r.p("v")?.toIntOrNull()?.let { v -> if (v == 0) m.remove(r.device) else m[r.device] = Triple(v.coerceIn(-1, 1), now(), s.id) }
    return ok("song" to song, "up" to m.values.count { it.first > 0 }, "down" to m.values.count { it.first < 0 }, "mine" to (m[r.device]?.first ?: 0))
}

// ---- message bar (public + owner)
private fun Msg.mbJson() = obj("id" to id.toInt(), "name" to name, "message" to text, "when" to hhmm(t), "status" to status)

internal fun StubState.msgbarPublic(r: Req): Resp {
    val s = station(r.p("id")) ?: return err("Onbekend station.")
    if (r.method == "GET") {
        r.p("cap")?.let { cap -> return caps[cap]?.let { bytes("image/png", captchaPng("$it=")) } ?: Resp(404, "text/plain", "no captcha".toByteArray()) }
        val cap = token(6).also { caps[it] = "${1 + roll(9)}+${1 + roll(9)}" }
        return ok("mode" to s.mbMode, "app" to s.mbApp, "t" to token(8), "cap" to cap,
            "items" to s.mb.filter { it.status == "visible" }.takeLast(r.n("max").takeIf { it > 0 }?.toInt() ?: 10).reversed().map { it.mbJson() })
    }
    if (s.mbMode == "off") return err("De berichtenbalk staat uit.")
    val sum = caps.remove(r.s("cap"))?.split('+')?.sumOf { it.toInt() }
    if (sum == null || r.s("answer") != sum.toString()) return err("De controlecode klopt niet.")
    val name = r.s("name"); val text = r.s("message")
    if (name.isEmpty() || text.isEmpty()) return err("Vul je naam en een bericht in.")
    val queued = s.mbMode == "moderated"
    s.mb += Msg(nextId(), name, text, status = if (queued) "pending" else "visible")
    return ok("queued" to queued)
}

internal fun StubState.msgbarOwner(r: Req): Resp {
    val s = station(r.p("id")) ?: return err("Onbekend station.")
    if (!s.handles(currentUser(r), currentDj(r))) return err("Log eerst in als eigenaar.")
    if (r.method == "POST") {
        val msg = s.mb.firstOrNull { it.id == r.n("msg_id") }
        when (r.s("do")) {
            "app" -> s.mbApp = r.flag("value")
            "push" -> s.mbPush = r.flag("value")
            "mode" -> r.s("value").takeIf { it in listOf("on", "moderated", "off") }?.let { s.mbMode = it }
            "clear" -> s.mb.clear()
            "approve", "place_in_seen" -> msg?.status = "visible"
            "delete" -> s.mb.remove(msg)
            else -> return err("Onbekende actie.")
        }
    }
    return ok("login" to true, "mode" to s.mbMode, "app_on" to s.mbApp, "push_on" to s.mbPush,
        "pending" to s.mb.count { it.status == "pending" }, "items" to s.mb.reversed().map { it.mbJson() })
}

// ---- station chat
internal fun StubState.stationChat(r: Req): Resp {
    val s = station(r.p("sid")) ?: return err("Onbekend station.")
    val mod = s.handles(currentUser(r), currentDj(r))
    val on = s.chatOn && config["station_chat"]?.jsonPrimitive?.booleanOrNull != false
    if (r.method == "POST") {
        val hide = r.p("hide")?.toLongOrNull()
        if (hide != null) {
            if (!mod) return err("Geen rechten.")
            s.chat.items.firstOrNull { it.id == hide }?.let { m -> s.chat.items.remove(m); s.chat.gone += m.id; if (r.flag("block")) s.chat.blocked += m.name.lowercase() }
        } else {
            if (!on) return err("De chat is gesloten.")
            val name = r.s("name"); val text = r.s("text")
            if (name.isEmpty() || text.isEmpty()) return err("Vul een naam en een bericht in.")
            if (name.lowercase() in s.chat.blocked) return err("Je kunt in deze chat niet meer meepraten.")
            s.chat.items += Msg(nextId(), name, text, badge = r.s("badge").nz(), host = mod)
        }
    }
    if (!on) return ok("on" to false, "can_moderate" to mod)
    val after = r.n("after")
    return ok("on" to true, "can_moderate" to mod, "last" to (s.chat.items.maxOfOrNull { it.id } ?: 0L),
        "items" to s.chat.items.filter { it.id > after }.map { obj("id" to it.id, "name" to it.name, "text" to it.text, "badge" to it.badge, "host" to it.host, "t" to it.t) },
        "gone" to s.chat.gone)
}

// ---- listener accounts (e-mail + one-time code; the code is printed instead of mailed)
internal fun StubState.listener(r: Req): Resp {
    val email = r.s("email").lowercase()
    val me = r.h("X-Listener-Token")?.let { listenerTokens[it] }?.let { listeners[it] }
    fun acc(l: Listener) = obj("email" to l.email, "name" to l.name)
    return when (r.s("a")) {
        "send_code" -> {
            if (!email.contains('@')) return err("Vul een geldig e-mailadres in.")
            codes[email] = digits(6)
            println("[stub] listener code for $email: ${codes[email]}")
            ok()
        }
        "verify" -> {
            if (codes[email] == null || codes[email] != r.s("code")) return err("De code klopt niet.")
            codes.remove(email)
            val l = listeners.getOrPut(email) { Listener(email, "") }
            val t = token(); listenerTokens[t] = email
            ok("token" to t, "listener" to acc(l), "data" to l.data)
        }
        else -> {
            if (me == null) return err("Log opnieuw in.", "login" to true)
            when (r.s("a")) {
                "me" -> ok("listener" to acc(me), "data" to me.data)
                "save" -> runCatching { me.data = Json.parseToJsonElement(r.s("data")).jsonObject; ok() }.getOrElse { err("Ongeldige gegevens.") }
                "name" -> r.s("name").takeIf { it.isNotEmpty() }?.let { me.name = it.take(40); ok("name" to me.name) } ?: err("Vul een naam in.")
                "logout" -> { listenerTokens.remove(r.h("X-Listener-Token")); ok() }
                "delete" -> { listeners.remove(me.email); listenerTokens.values.removeAll { it == me.email }; ok() }
                else -> err("Onbekende actie.")
            }
        }
    }
}

// ---- files: audio, images, update, pages
internal fun StubState.audio(r: Req, p: String): Resp {
    val s = station(p.removePrefix("/stream/").substringBefore('.')) ?: return Resp(404, "text/plain", "no stream".toByteArray())
    val low = r.p("low") == "1"
    // A live station's stream never ends: one second of tone after another until the player hangs up.
    val tone = media.getOrPut("wav${s.id}$low") { wav(220.0 + 55 * s.id, if (low) 8000 else 16000, 1) }
    val head = tone.copyOf(44).also { java.nio.ByteBuffer.wrap(it).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(4, Int.MAX_VALUE - 8).putInt(40, Int.MAX_VALUE - 44) }
    return Resp(200, "audio/wav", head) { out -> out.write(head); while (true) out.write(tone, 44, tone.size - 44) }
}

private fun sniff(b: ByteArray) = when {
    b.size > 3 && b[0] == 0x89.toByte() && b[1] == 'P'.code.toByte() -> "image/png"
    b.size > 2 && b[0] == 0xFF.toByte() && b[1] == 0xD8.toByte() -> "image/jpeg"
    else -> "application/octet-stream"
}
private fun img(b: ByteArray) = bytes(sniff(b), b)

internal fun StubState.asset(p: String): Resp {
    val name = p.substringAfterLast('/'); val sid = name.removePrefix("station-").substringBefore('.')
    return when {
        p.startsWith("/assets/uploads/logo/") -> station(sid)?.takeIf { it.logoOn }?.let { img(it.logo ?: solid(256, 256, it.color)) }
        p.startsWith("/assets/uploads/bg/") -> station(sid)?.let { img(it.bg ?: solid(720, 400, java.awt.Color(it.color).darker().rgb, "jpg")) }
        p.startsWith("/assets/uploads/app/") -> configImg[name]?.let { bytes(it.first, it.second) }
        p.startsWith("/assets/art/") -> img(solid(200, 200, name.substringBefore('.').toLongOrNull()?.toInt() ?: 0x777777))
        else -> null
    } ?: Resp(404, "text/plain", "not found".toByteArray())
}

internal fun StubState.apkFile(r: Req, p: String): Resp {
    val code = apk.i("code", 43)
    if (p == "/apk/version.json") return json(obj("code" to code, "name" to apk.s("name"), "notes" to apk["notes"],
        "url" to "$base/apk/evsator-$code.apk", "min_code" to apk.i("min_code")))
    downloads += Event(mapOf("ip" to r.ip, "v" to apk.s("name"), "model" to r.h("User-Agent").orEmpty(), "kind" to "apk"))
    val b = media.getOrPut("apk") { ByteArray(apk.i("size", 1_100_000)).also { it[0] = 'P'.code.toByte(); it[1] = 'K'.code.toByte() } }
    return bytes("application/vnd.android.package-archive", b)
}

internal fun StubState.handoffLanding(r: Req): Resp {
    val (sid, path) = handoffs.remove(r.s("t")) ?: return page("Link verlopen", "<p>Log opnieuw in.</p>")
    r.setCookies += "EVSESS=$sid; Path=/; HttpOnly"
    return redirect(path.ifEmpty { "/dashboard" })
}

internal fun StubState.htmlPage(r: Req, p: String): Resp {
    val s = when {
        p.startsWith("/s/") -> stations.firstOrNull { it.slug == p.removePrefix("/s/") }
        else -> station(r.p("id"))
    }
    fun list(xs: List<String>) = xs.joinToString("", "<ul>", "</ul>") { "<li>${esc(it)}</li>" }
    return when (p) {
        "/", "/contact", "/app_download", "/app_stats" -> page("EvsaTor" + p.replace('/', ' '), "<p><a href='/apk/evsator-${apk.i("code", 43)}.apk'>Download</a></p>")
        "/dashboard", "/studio" -> currentUser(r)?.let { u -> page("Dashboard van ${u.username}", list(stations.filter { it.handles(u, null) }.map { it.name })) }
            ?: currentDj(r)?.let { page("Studio van ${it.name}") } ?: page("Inloggen", "<p>Niet ingelogd.</p>")
        "/manage/edit", "/manage/deejays", "/manage/encoder" -> s?.takeIf { it.handles(currentUser(r), currentDj(r)) }
            ?.let { page("${it.name}: ${p.substringAfterLast('/')}", list(djs.filter { d -> d.stationId == it.id }.map { d -> d.name })) } ?: page("Inloggen", "<p>Niet ingelogd.</p>")
        else -> if (s != null && (p == "/public_stream" || p.startsWith("/s/")))
            page(s.name, "<p>${esc(s.song() ?: "offline")}</p><audio controls src='/stream/${s.id}.wav'></audio>")
        else json(obj("ok" to false, "error" to "Niet gevonden."), 404)
    }
}
