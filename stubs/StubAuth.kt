// Local stand-in for the app's web API server, for tests and the start command (never shipped in
// the app). This file: /app_auth (logins, owner/DJ station management, song requests, app look,
// statistics, push registration, tracking) and /admin_app (staff dashboard, crashes, push).
package stubs

import kotlinx.serialization.json.*
import java.time.LocalDate

internal fun userJson(u: User) = obj("id" to u.id, "username" to u.username, "email" to u.email, "is_admin" to u.admin)
internal fun djJson(d: Dj) = obj("id" to d.id, "name" to d.name, "stream_id" to d.stationId)
private fun mode(k: String, l: String) = obj("key" to k, "label" to l)
private fun today() = LocalDate.now(zone).atStartOfDay(zone).toEpochSecond()

/** Starts a fresh session cookie (kept for 30 days with [remember]) that carries over the other role of the old one. */
private fun StubState.newSession(r: Req, remember: Boolean): StubState.Session {
    val old = session(r)
    val id = token(); val s = StubState.Session(old?.userId, old?.djId)
    r.cookies["EVSESS"]?.let { sessions.remove(it) }
    sessions[id] = s
    r.setCookies += "EVSESS=$id; Path=/; HttpOnly" + if (remember) "; Max-Age=${30 * 86400}" else ""
    return s
}

internal fun StubState.appAuth(r: Req): Resp {
    val u = currentUser(r); val d = currentDj(r)
    when (r.s("a")) {
        "login" -> {
            val id = r.s("identifier").lowercase()
            val user = users.firstOrNull { it.username.lowercase() == id || it.email.lowercase() == id }
            if (user == null || user.password != r.p("password")) return err("Onjuiste gebruikersnaam of wachtwoord.")
            if (user.twofa.isNotEmpty() && r.s("code") != user.twofa)
                return err(if (r.s("code").isEmpty()) "Vul de code uit je authenticator-app in." else "De code klopt niet.", "need_2fa" to true)
            newSession(r, r.flag("remember")).userId = user.id
            return ok("user" to userJson(user), "remember_supported" to true)
        }
        "dj_login" -> {
            val dj = djs.firstOrNull { it.login.equals(r.s("login"), true) && it.password == r.p("password") }
                ?: return err("Onjuiste DJ-login of wachtwoord.")
            val t = token(); djTokens[t] = dj.id
            newSession(r, r.flag("remember")).djId = dj.id
            return ok("dj" to djJson(dj), "dj_token" to t, "remember_supported" to true)
        }
        "logout" -> {
            val who = r.s("who")
            session(r)?.let { if (who != "dj") it.userId = null; if (who != "user") it.djId = null }
            if (who != "user") r.h("X-DJ-Token")?.let { djTokens.remove(it) }
            return ok()
        }
        "me" -> return if (u == null && d == null) err("Niet ingelogd.") else ok("user" to u?.let(::userJson), "dj" to d?.let(::djJson))
        "station_look" -> {
            val s = station(r.p("id")) ?: return err("Onbekend station.")
            return ok("low_url" to lowUrl(s), "chat_on" to s.chatOn, "accent" to s.look["accent"].nz(),
                "socials" to s.socials.filterValues { it.isNotBlank() }.map { (k, v) -> obj("key" to k, "label" to k.replaceFirstChar(Char::uppercase), "url" to v) },
                "notice" to s.look["notice"].orEmpty(), "notice_link" to s.look["notice_link"].orEmpty(), "notice_style" to (s.look["notice_style"].nz() ?: "info"))
        }
        "request_form" -> {
            val s = station(r.p("id")) ?: return err("Onbekend station.")
            if (s.requestsMode == "off") return ok("open" to false, "reason" to "${s.name} neemt nu geen verzoekjes aan.")
            val t = token(8).also { s.formTokens += it }
            return ok("open" to true, "t" to t, "played" to s.requests.filter { it.status == "played" }.sortedByDescending { it.handled ?: 0 }.map { it.song })
        }
        "song_request" -> {
            val s = station(r.p("id")) ?: return err("Onbekend station.")
            if (s.requestsMode == "off") return err("${s.name} neemt nu geen verzoekjes aan.")
            if (!s.formTokens.remove(r.s("t"))) return err("Het formulier is verlopen. Probeer het opnieuw.")
            if (r.s("website").isNotEmpty()) return ok()
            if (r.s("song").isEmpty()) return err("Vul een nummer in.")
            s.requests += SongReq(nextId(), r.s("song"), r.s("name").ifEmpty { "Anoniem" }, r.s("message"))
            return ok()
        }
        "reg_categories" -> return ok("categories" to categories.filter { it.first != "geheimezender" }.map { mode(it.first, it.second) })
        "register" -> return register(r)
        "push_register" -> {
            if (r.s("token").isEmpty()) return err("Geen token.")
            pushRegs[r.s("token")] = r.form; return ok()
        }
        "track" -> { events += Event(r.form); return ok() }
    }
    if (u == null && d == null) return err("Niet ingelogd.")
    return when (val a = r.s("a")) {
        "handoff" -> {
            val sid = r.cookies["EVSESS"]?.takeIf { sessions.containsKey(it) } ?: token().also { sessions[it] = StubState.Session(u?.id, d?.id) }
            val t = token(); handoffs[t] = sid to r.s("p")
            ok("url" to "$base/app_handoff?t=$t")
        }
        "owner" -> if (u == null) err("Niet ingelogd.") else ok("user" to userJson(u), "dashboard_url" to "$base/dashboard",
            "streams" to stations.filter { it.handles(u, null) }.map { ownerStream(it) })
        "dj_streams" -> if (d == null) err("Niet ingelogd als DJ.") else ok("dj" to djJson(d), "studio_url" to "$base/studio",
            "streams" to listOfNotNull(station(d.stationId)).map {
                obj("id" to it.id, "name" to it.name, "logo_url" to logoUrl(it), "requests_mode" to it.requestsMode,
                    "requests_open" to it.requests.count { q -> q.status == "new" }, "cam_mode" to camMode(it))
            })
        "cam_cfg" -> camCfg(r, u, d)
        "app_stats", "app_config_set", "app_config_remove", "app_config_upload" ->
            if (u?.admin != true) err("Alleen voor beheerders.") else if (a == "app_stats") appStats() else appConfig(r, a)
        else -> {
            val s = station(r.p("stream_id") ?: r.p("id")) ?: return err("Onbekend station.")
            if (!s.handles(u, d)) return err("Geen toegang tot dit station.")
            stationAction(r, a, s, u, d)
        }
    }
}

private fun StubState.camMode(s: Station) = when { s.liveCam() != null -> "live"; s.camOn -> "on"; else -> "off" }

private fun StubState.ownerStream(s: Station) = obj("id" to s.id, "name" to s.name, "slug" to s.slug, "logo_url" to logoUrl(s),
    "is_public" to true, "requests_mode" to s.requestsMode, "is_online" to s.online, "listeners" to s.listenersNow(),
    "bitrate" to s.bitrate, "format" to s.format, "now_playing" to s.song(), "votes_total" to s.totalVotes(),
    "votes_24h" to s.votesSince(s.votes24, now() - 86400), "votes_period" to s.weekVotes(), "listens_24h" to listens24(s),
    "hits_in_24h" to hits.count { it.first == s.id && it.second > now() - 86400 }, "requests_open" to s.requests.count { it.status == "new" },
    "cam_mode" to camMode(s), "encoder" to false, "uptime_7d" to s.seen.filter { it.first > now() - 7 * 86400 }.takeIf { it.isNotEmpty() }?.let { w -> w.count { it.second } * 100.0 / w.size })

private fun StubState.register(r: Req): Resp {
    val name = r.s("username"); val email = r.s("email").lowercase()
    if (name.isEmpty() || !email.contains('@') || r.s("password").length < 6)
        return err("Vul een gebruikersnaam, e-mailadres en wachtwoord (minstens 6 tekens) in.")
    if (users.any { it.username.equals(name, true) }) return err("Deze gebruikersnaam is al bezet.",
        "suggestions" to listOf("${name}1", "${name}_radio", "${name}${LocalDate.now().year}").filter { n -> users.none { it.username.equals(n, true) } })
    if (users.any { it.email == email }) return err("Er is al een account met dit e-mailadres.")
    val user = User(users.maxOf { it.id } + 1, name, email, r.s("password"), false, "", now()).also { users += it }
    newSession(r, false).userId = user.id
    val stName = r.s("station_name").ifEmpty { r.s("name") }
    if (stName.isEmpty()) return ok("user" to userJson(user))
    if (!r.s("stream_url").startsWith("http")) return ok("user" to userJson(user), "stream_error" to true)
    val slug = stName.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    val s = Station(stations.maxOf { it.id } + 1, stName, slug, user.id, 0x546E7A).apply {
        cats += r.s("category").ifEmpty { "pop" }; edit["base_url"] = r.s("stream_url"); online = false; logoOn = false
    }
    stations += s
    return ok("user" to userJson(user), "stream_id" to s.id)
}

// ---- station management, requests, cam chat as host, statistics (caller handles the station)
private fun StubState.stationAction(r: Req, a: String, s: Station, u: User?, d: Dj?): Resp {
    fun find(list: List<SongReq>) = list.firstOrNull { it.id == r.n("id") }
    return when (a) {
        "requests" -> {
            val tab = r.s("tab").ifEmpty { "new" }
            ok("mode" to s.requestsMode, "counts" to listOf("new", "played", "rejected").associateWith { t -> s.requests.count { it.status == t } },
                "requests" to s.requests.filter { it.status == tab }.reversed().map {
                    obj("id" to it.id, "song" to it.song, "name" to it.name, "message" to it.message.nz(), "status" to it.status,
                        "created_at" to stamp(it.created), "handled_at" to it.handled?.let(::stamp))
                })
        }
        "request_set" -> find(s.requests)?.let { it.status = r.s("status"); it.handled = now(); ok() } ?: err("Verzoek niet gevonden.")
        "request_delete" -> {
            if (r.flag("clear")) s.requests.removeAll { it.status == "played" || it.status == "rejected" } else s.requests.remove(find(s.requests) ?: return err("Verzoek niet gevonden."))
            ok()
        }
        "cam_enable" -> { s.camOn = true; ok() }
        "cam_chat_say" -> {
            if (r.s("text").isEmpty()) return err("Leeg bericht.")
            s.camChat.items += Msg(nextId(), s.liveCam()?.host ?: u?.username ?: d!!.name, r.s("text"), host = true); ok()
        }
        "cam_chat_del" -> {
            s.camChat.items.firstOrNull { it.id == r.n("id") }?.let { m ->
                s.camChat.items.remove(m); s.camChat.gone += m.id; if (r.flag("block")) s.camChat.blocked += m.name.lowercase()
            } ?: return err("Bericht niet gevonden.")
            ok()
        }
        "owner_stats" -> {
            // From the listener counts reported so far (Station.seen); a stretch with none stays empty.
            val day0 = today()
            fun avg(xs: List<Triple<Long, Boolean, Int>>) = xs.takeIf { it.isNotEmpty() }?.map { it.third }?.average()
            val td = s.seenIn(day0, 86400)
            ok("name" to s.name, "today" to obj("peak" to td.maxOfOrNull { it.third }, "peak_at" to td.maxByOrNull { it.third }?.first,
                "avg" to avg(td), "online_pct" to td.takeIf { it.isNotEmpty() }?.let { xs -> xs.count { it.second } * 100 / xs.size }),
                "hours" to (0..23).map { h -> s.seenIn(day0 + h * 3600L, 3600).takeIf { it.isNotEmpty() }?.let { xs -> obj("max" to xs.maxOf { it.third }, "avg" to avg(xs)) } },
                "days" to (6 downTo 0).map { k ->
                    val from = day0 - k * 86400L; val to = from + 86400; val xs = s.seenIn(from, 86400)
                    obj("date" to LocalDate.now(zone).minusDays(k.toLong()).toString(), "max" to xs.maxOfOrNull { it.third }, "avg" to avg(xs),
                        "listens" to hits.count { it.first == s.id && it.second in from until to }, "votes" to s.voteLog.count { it in from until to },
                        "requests" to s.requests.count { it.created in from until to })
                },
                "cam" to s.liveCam()?.let { obj("viewers" to it.viewers, "since" to it.since, "host" to it.host) })
        }
        "listeners_map" -> {
            val days = r.n("days").takeIf { it > 0 } ?: 30
            // The app's listen hits carry no country or city, so none of them has a known location.
            ok("days" to days, "total" to s.listens24 + hits.count { it.first == s.id && it.second > now() - days * 86400 }, "located" to 0,
                "countries" to emptyList<Any>(), "cities" to emptyList<Any>())
        }
        "show_stats" -> ok("shows" to s.schedule.mapNotNull { sh ->
            // The counts recorded inside the show's weekly slot over the last 4 weeks; a show without any is left out.
            val xs = s.seen.filter { it.first > now() - 28 * 86400L && sh.span(it.first).first <= it.first }.map { it.third }
            if (xs.isEmpty()) null else obj("title" to sh.title, "host" to sh.host.nz(), "weekday" to sh.weekday, "start" to sh.start,
                "end" to sh.end, "avg" to xs.average(), "peak" to xs.max())
        })
        else -> if (u == null || !s.handles(u, null)) err("Alleen voor de eigenaar.") else manage(r, a, s)
    }
}

private fun StubState.manage(r: Req, a: String, s: Station): Resp {
    val rowId = (r.p("row_id") ?: r.p("dj_id"))?.toIntOrNull()
    when (a) {
        "manage_get" -> {}
        "station_save" -> {
            if (r.s("name").isEmpty()) return err("Vul een naam in.")
            s.name = r.s("name")
            for (k in listOf("base_url", "website_url", "request_url", "vote_url", "phone_number", "fm_frequency", "city", "about")) r.p(k)?.let { s.edit[k] = it.trim() }
            r.p("categories")?.let { c -> s.cats.clear(); s.cats += c.split(',').map { it.trim() }.filter { k -> categories.any { it.first == k } }.take(3) }
            s.notifyOffline = r.flag("notify_offline")
        }
        "look_save" -> {
            for (k in listOf("accent", "notice_link", "notice_style", "low_url")) r.p(k)?.let { s.look[k] = it.trim() }
            r.p("notice")?.let { s.look["notice"] = it.trim().take(300) }
            r.form.filterKeys { it.startsWith("social_") }.forEach { (k, v) -> s.socials[k.removePrefix("social_")] = v.trim() }
            s.offlinePush = r.flag("offline_push"); s.chatOn = r.flag("chat_on")
        }
        "logo_delete" -> { s.logo = null; s.logoOn = false }
        "bg_delete" -> { s.bg = null; s.bgV = 0 }
        "logo_upload", "bg_upload" -> {
            val img = (if (r.isImageUpload) r.body else r.files.values.firstOrNull())?.takeIf { it.isNotEmpty() } ?: return err("Geen afbeelding ontvangen.")
            if (a == "logo_upload") { s.logo = img; s.logoOn = true; s.logoV++ } else { s.bg = img; s.bgV = maxOf(s.bgV, now()) + 1 }
        }
        "manage_set" -> {
            val f = r.s("field"); val v = r.s("value")
            when {
                f.contains("requests") -> s.requestsMode = v
                f.contains("guestbook") -> s.guestbookMode = v
                else -> return err("Onbekende instelling.")
            }
        }
        "schedule_save" -> {
            if (r.s("title").isEmpty()) return err("Vul een titel in.")
            val days = r.s("day").split(',').mapNotNull { it.trim().toIntOrNull() }.filter { it in 0..6 }.ifEmpty { return err("Kies een dag.") }
            val old = s.schedule.firstOrNull { it.id == rowId }
            for (day in if (old != null) days.take(1) else days) (old ?: Show(nextId().toInt(), day, "", "", "", "", "").also { s.schedule += it }).apply {
                weekday = day; start = r.s("startTime"); end = r.s("endTime"); title = r.s("title"); host = r.s("host"); description = r.s("description")
            }
        }
        "schedule_delete" -> s.schedule.removeAll { it.id == rowId }
        "dj_save" -> {
            if (r.s("dj_name").isEmpty()) return err("Vul een naam in.")
            val dj = djs.firstOrNull { it.id == rowId && it.stationId == s.id }
                ?: Dj((djs.maxOfOrNull { it.id } ?: 0) + 1, s.id, "", "", false, "", "").also { djs += it }
            dj.name = r.s("dj_name"); dj.showTitle = r.s("show_title"); dj.camEnabled = r.flag("cam_enabled"); dj.login = r.s("cam_login")
            r.s("cam_password").takeIf { it.isNotEmpty() }?.let { dj.password = it }
        }
        "dj_delete" -> djs.removeAll { it.id == rowId && it.stationId == s.id }
        "gb_action" -> {
            val m = s.gb.firstOrNull { it.id == r.n("msg_id") } ?: return err("Bericht niet gevonden.")
            when (r.s("do")) {
                "reply" -> m.reply = r.s("reply").take(500).nz()
                "hide" -> m.status = "hidden"
                "show", "approve" -> { m.status = "visible"; m.reports = 0 }
                "delete" -> s.gb.remove(m)
                else -> return err("Onbekende actie.")
            }
        }
        "broadcast" -> {
            if (r.s("text").isEmpty()) return err("Vul een bericht in.")
            if (broadcastLeft(s) <= 0) return err("Je kunt vandaag geen berichten meer sturen.")
            s.broadcasts += now(); s.sentTo = followers(s)
        }
        else -> return err("Onbekende actie.")
    }
    return manageJson(s)
}

private fun StubState.followers(s: Station) = pushRegs.values.count { s.id.toString() in it["favs"].orEmpty().split(',') }
private fun broadcastLeft(s: Station) = 3 - s.broadcasts.count { it >= today() }

private fun StubState.manageJson(s: Station) = ok(
    "stream" to obj("id" to s.id, "name" to s.name, "requests_mode" to s.requestsMode, "guestbook_mode" to s.guestbookMode),
    "request_modes" to listOf(mode("off", "Uit"), mode("open", "Altijd open"), mode("live", "Alleen tijdens live-shows")),
    "guestbook_modes" to listOf(mode("open", "Open"), mode("moderated", "Eerst goedkeuren"), mode("closed", "Gesloten")),
    "schedule" to s.schedule.sortedWith(compareBy({ it.weekday }, { it.start })).map {
        obj("id" to it.id, "weekday" to it.weekday, "start" to it.start, "end" to it.end, "title" to it.title, "host" to it.host.nz(), "description" to it.description.nz())
    },
    "djs" to djs.filter { it.stationId == s.id }.map { obj("id" to it.id, "name" to it.name, "show_title" to it.showTitle.nz(), "cam_enabled" to it.camEnabled, "cam_login" to it.login.nz()) },
    "guestbook" to s.gb.reversed().map { obj("id" to it.id.toInt(), "name" to it.name, "message" to it.text, "status" to it.status, "reports" to it.reports, "created_at" to stamp(it.t), "reply" to it.reply) },
    "max_djs" to 40, "followers" to followers(s), "broadcast_left" to broadcastLeft(s), "sent_to" to s.sentTo, "bg_v" to s.bgV,
    "edit" to JsonObject(s.edit.mapValues { JsonPrimitive(it.value) } + obj("name" to s.name, "categories" to s.cats,
        "all_categories" to categories.map { mode(it.first, it.second) }, "max_categories" to 3, "logo_url" to logoUrl(s),
        "notify_offline" to s.notifyOffline, "email_allowed" to true)),
    "look" to obj("accent" to s.look["accent"].nz(), "socials" to s.socials, "notice" to s.look["notice"].orEmpty(),
        "notice_link" to s.look["notice_link"].orEmpty(), "notice_style" to (s.look["notice_style"].nz() ?: "info"),
        "offline_push" to s.offlinePush, "low_url" to s.look["low_url"].orEmpty(), "chat_on" to s.chatOn))

// ---- app look (admin)
private val INTS = setOf("accent", "bg_opacity", "card_opacity", "station_bg", "grid_cols")
private val BOOLS = setOf("hero_stats", "surprise", "notice_on", "tab_guide", "tab_chart", "tab_contest", "grid_bg", "grid_np", "station_chat")
private val TEXTS = setOf("title", "subtitle", "notice", "notice_link", "notice_style", "nav_style", "nav_labels", "start_tab", "card_style", "view_default", "logo_size")

private fun StubState.appConfig(r: Req, a: String): Resp {
    when (a) {
        "app_config_set" -> r.form.forEach { (k, v) ->
            when (k) {
                in INTS -> v.trim().toLongOrNull()?.let { config[k] = JsonPrimitive(it.toInt()) }
                in BOOLS -> config[k] = JsonPrimitive(v == "1" || v == "true")
                in TEXTS -> config[k] = JsonPrimitive(v)
            }
        }
        "app_config_remove" -> configImg.remove(r.s("kind"))
        else -> {
            val kind = r.s("kind").takeIf { it == "bg" || it == "logo" } ?: return err("Onbekende soort.")
            if (r.body.isEmpty()) return err("Geen afbeelding ontvangen.")
            configImg[kind] = r.ctype.ifEmpty { "image/jpeg" } to r.body
        }
    }
    config["v"] = JsonPrimitive((config["v"]?.jsonPrimitive?.longOrNull ?: 0) + 1)
    return json(configJson())
}

// ---- statistics over tracking events (admin)
private fun counted(xs: List<String>, key: String) = xs.filter { it.isNotEmpty() }.groupingBy { it }.eachCount()
    .entries.sortedByDescending { it.value }.map { obj(key to it.key, "n" to it.value) }

private fun StubState.appStats(): Resp {
    val plays = events.filter { it.f["ev"] == "play" }
    val byIid = events.groupBy { it.f["iid"].orEmpty() }
    return ok("totals" to obj("users" to byIid.size, "active_today" to events.filter { it.at >= today() }.map { it.f["iid"] }.toSet().size,
        "est_listeners" to stations.filter { it.online }.sumOf { it.listeners }, "live_cameras" to stations.count { it.liveCam() != null },
        "plays_24h" to plays.count { it.at > now() - 86400 }, "plays_total" to plays.size),
        "days" to (13 downTo 0).map { k -> val from = today() - k * 86400L
            obj("d" to LocalDate.now(zone).minusDays(k.toLong()).toString(), "n" to events.filter { it.at in from until from + 86400 }.map { it.f["iid"] }.toSet().size) },
        "events" to events.takeLast(100).reversed().map { e ->
            obj("ev" to e.f["ev"], "label" to e.f["ev"], "dev" to e.f["iid"]?.take(6), "station" to station(e.f["sid"])?.name,
                "info" to e.f["info"], "at" to stamp(e.at), "model" to e.f["model"], "v" to e.f["v"])
        },
        "installs" to byIid.map { (iid, es) ->
            val f = es.last().f
            obj("dev" to iid.take(6), "model" to f["model"], "os" to f["os"], "v" to f["v"], "first_seen" to stamp(es.first().at),
                "last_seen" to stamp(es.last().at), "opens" to es.count { it.f["ev"] == "open" })
        },
        "top_stations" to counted((pushRegs.values.map { it["favs"].orEmpty().split(',') } + listeners.values.map { it.data.strs("favorites") })
            .flatMap { ids -> ids.toSet().mapNotNull { station(it)?.name } }, "code"),
        "versions" to counted(byIid.values.map { it.last().f["v"].orEmpty() }, "v"),
        "devices" to counted(byIid.values.map { it.last().f["model"].orEmpty() }, "model"),
        "downloads" to downloads.reversed().map { obj("country" to null, "city" to "", "kind" to it.f["kind"], "org" to "", "ip" to it.f["ip"],
            "v" to it.f["v"], "model" to it.f["model"], "at" to stamp(it.at)) })
}

// ---- /admin_app
private fun crashTitle(e: Event) = e.f["trace"].orEmpty().lineSequence().firstOrNull().orEmpty().take(120)
private fun pushLeft(st: StubState) = 3 - st.adminPushes.count { it.at > now() - 86400 }

internal fun StubState.adminApp(r: Req): Resp {
    val a = r.s("a")
    if (a == "crash") { crashes += Event(r.form); return ok() }
    if (currentUser(r)?.admin != true) return err("Alleen voor beheerders.")
    val week = now() - 7 * 86400
    return when (a) {
        "dashboard" -> ok("requests_today" to stations.sumOf { s -> s.requests.count { it.created >= today() } },
            "users_new7" to users.count { it.created >= week }, "users_total" to users.size,
            "stations_new7" to stations.count { it.created >= week }, "stations_total" to stations.size,
            "listeners_new7" to listeners.size, "listeners_acc" to listeners.size, "push_devices" to pushRegs.size,
            "push_left" to pushLeft(this), "contact_open" to 0, "gb_reports7" to stations.sumOf { s -> s.gb.sumOf { it.reports } },
            "crashes7" to crashes.count { it.at >= week }, "crash_kinds7" to crashes.filter { it.at >= week }.map(::crashTitle).toSet().size,
            "users_unverified" to 0, "new_stations" to stations.filter { it.created >= now() - 30 * 86400 }
                .map { obj("id" to it.id, "name" to it.name, "created_at" to stamp(it.created)) })
        "crashes" -> {
            val groups = crashes.groupBy(::crashTitle).entries.toList()
            if (r.method == "POST") r.n("id").toInt().let { if (r.flag("done")) crashDone += it else crashDone -= it }
            ok("crashes" to groups.mapIndexed { i, (title, es) ->
                val f = es.last().f
                obj("id" to i + 1, "title" to title, "hits" to es.size, "version" to f["version"], "last_at" to stamp(es.last().at),
                    "done" to (i + 1 in crashDone), "device" to f["device"], "android" to f["android"], "trace" to f["trace"])
            })
        }
        "push" -> {
            if (r.s("title").isEmpty() && r.s("body").isEmpty()) return err("Vul een titel of tekst in.")
            if (pushLeft(this) <= 0) return err("Vandaag kunnen er geen pushberichten meer verstuurd worden.")
            adminPushes += Event(r.form); ok("sent" to pushRegs.size)
        }
        else -> err("Onbekende actie.")
    }
}
