// Local stand-in for the app's web API server, for tests and the start command (never shipped in
// the app). This file: the studio cam — cam config, /cam_signal (host and viewer signalling,
// snapshots), cam chat, reactions and the /widget_cam viewer page.
package stubs

private val REACTIONS = listOf("hart", "vuur", "klap", "lach", "duim", "muziek")
private fun signal(peer: String, kind: String, payload: String) = obj("peer" to peer, "kind" to kind, "payload" to payload)

internal fun StubState.camCfg(r: Req, u: User?, d: Dj?): Resp {
    val asDj = r.s("as") == "dj"
    if (if (asDj) d == null else u == null) return err("Niet ingelogd.")
    val actor = if (asDj) "d${d!!.id}" else "u${u!!.id}"
    val csrf = camCsrf.entries.firstOrNull { it.value == actor }?.key ?: token(12).also { camCsrf[it] = actor }
    val mine = if (asDj) listOfNotNull(station(d!!.stationId)) else stations.filter { it.handles(u, null) }
    return ok("as" to if (asDj) "dj" else "owner", "host_name" to if (asDj) d!!.name else u!!.username, "csrf" to csrf,
        "api" to "$base/cam_signal", "ice" to emptyList<Any>(), "max" to 6, "relay_depth" to 6,
        "djs" to if (asDj) emptyList() else djs.filter { dj -> dj.camEnabled && mine.any { it.id == dj.stationId } }.map(::djJson),
        "streams" to mine.map { obj("id" to it.id, "name" to it.name, "logo_url" to logoUrl(it), "cam_on" to (it.camOn || asDj && d!!.camEnabled),
            "page_url" to pageUrl(it), "live_host" to it.liveCam()?.host) })
}

internal fun StubState.camSignal(r: Req): Resp {
    val s = station(r.p("stream_id")) ?: return err("Onbekend station.")
    val action = r.s("action"); val peer = r.s("peer"); val live = s.liveCam()
    // Viewer side, used by the /widget_cam page: no login.
    when (action) {
        "state" -> return ok("live" to (live != null), "snap_v" to live?.snapV, "caption" to live?.caption.nz())
        "snapimg" -> return live?.snap?.let { bytes("image/jpeg", it) } ?: Resp(404, "text/plain", "no snapshot".toByteArray())
        "join" -> {
            live ?: return err("De cam is niet live.")
            val id = token(8); live.toHost += signal(id, "join", "")
            return ok("peer" to id)
        }
        "vpoll" -> return ok("live" to (live != null), "signals" to (live?.toPeer?.remove(peer) ?: emptyList<Any>()))
        "answer", "rep", "skip", "bye" -> { live?.toHost?.add(signal(peer, action, r.s("payload"))); return ok() }
    }
    // Host side (the app's CamEngine): the csrf from cam_cfg names the owner or DJ.
    val actor = camCsrf[r.s("csrf_token")] ?: return err("Sessie verlopen, open de cam opnieuw.")
    val u = if (actor[0] == 'u') user(actor.drop(1).toInt()) else null
    val d = if (actor[0] == 'd') dj(actor.drop(1).toInt()) else null
    if (!s.handles(u, d)) return err("Geen toegang tot dit station.")
    if (action == "start") {
        if (live != null && !r.flag("force"))
            return err("${live.host} is al live met de studiocam.", "busy" to true, "canForce" to true)
        val all = listOf(s) + r.s("also").split(',').mapNotNull { station(it.trim()) }.filter { it.id != s.id && it.handles(u, d) }
        val c = Cam(token(), dj(r.p("as_dj")?.toIntOrNull())?.name ?: d?.name ?: u!!.username, all.map { it.id })
        all.forEach { it.cam = c; it.reacts.clear() }
        return ok("token" to c.token, "stations" to all.map { it.name }, "max" to 6)
    }
    val c = s.cam?.takeIf { it.token == r.s("token") }
        ?: return err("De uitzending is niet meer actief.", "lost" to (s.cam != null))
    c.seen = now()
    return when (action) {
        "hpoll" -> {
            c.viewers = r.n("viewers").toInt(); c.caption = r.s("caption").take(120)
            val sig = c.toHost.toList(); c.toHost.clear()
            ok("signals" to sig, "caption" to c.caption.nz())
        }
        "offer", "signal", "relay", "full", "via" -> {
            c.toPeer.getOrPut(peer) { mutableListOf() } += obj("kind" to action, "payload" to r.s("payload"), "via" to r.p("via"))
            ok()
        }
        "snap" -> { r.files["snap"]?.let { c.snap = it; c.snapV++ }; ok() }
        "stop" -> { stations.filter { it.cam === c }.forEach { it.cam = null }; ok() }
        else -> err("Onbekende actie.")
    }
}

// ---- cam chat and reactions
private fun StubState.camChatState(s: Station, after: Long, vararg extra: Pair<String, Any?>) = ok("live" to (s.liveCam() != null),
    "items" to s.camChat.items.filter { it.id > after }.map { obj("id" to it.id, "name" to it.name, "text" to it.text, "host" to it.host) },
    "gone" to s.camChat.gone, "last" to (s.camChat.items.maxOfOrNull { it.id } ?: 0L), *extra)

internal fun StubState.camChatGet(r: Req): Resp = station(r.p("id"))?.let { camChatState(it, r.n("after")) } ?: err("Onbekend station.")

internal fun StubState.camChatPost(r: Req): Resp {
    val s = station(r.p("id")) ?: return err("Onbekend station.")
    val name = r.s("name"); val text = r.s("text")
    if (s.liveCam() == null) return err("De cam is niet live.")
    if (name.isEmpty() || text.isEmpty()) return err("Vul een naam en een bericht in.")
    if (name.lowercase() in s.camChat.blocked) return err("Je kunt in deze chat niet meer meepraten.")
    val m = Msg(nextId(), name.take(30), text.take(300)).also { s.camChat.items += it }
    return camChatState(s, r.n("after"), "id" to m.id, "name" to m.name, "text" to m.text)
}

internal fun StubState.camReact(r: Req): Resp {
    val s = station(r.p("id")) ?: return err("Onbekend station.")
    if (r.method == "POST") {
        val k = r.s("k").takeIf { it in REACTIONS } ?: return err("Onbekende reactie.")
        if (s.liveCam() == null) return err("De cam is niet live.")
        s.reacts += Msg(nextId(), k, "")
    }
    val after = r.n("after")
    return ok("last" to (s.reacts.maxOfOrNull { it.id } ?: 0L), "items" to s.reacts.filter { it.id > after }.map { obj("id" to it.id, "k" to it.name) },
        "counts" to if (r.p("counts") == "1") REACTIONS.associateWith { k -> s.reacts.count { it.name == k } } else null)
}

/** The viewer page the app opens in a WebView: snapshot or WebRTC video, offline notice, reaction buttons. */
internal fun StubState.widgetCam(r: Req): Resp {
    val s = station(r.p("id")) ?: return page("Onbekend station")
    val emoji = mapOf("hart" to "❤️", "vuur" to "🔥", "klap" to "👏", "lach" to "😂", "duim" to "👍", "muziek" to "🎵")
    val buttons = REACTIONS.joinToString("") { "<button class=cam-react-btn onclick=\"react('$it')\">${emoji[it]}</button>" }
    val html = """<!doctype html><html><head><meta charset=utf-8><meta name=viewport content="width=device-width"><title>${esc(s.name)}</title>
<style>body{margin:0;background:#000;color:#fff;font-family:sans-serif}.cam-frame{position:relative;width:100vw;height:100vh}
.cam-frame video,.cam-frame img{width:100%;height:100%;object-fit:contain}.cam-offline{position:absolute;inset:0;display:flex;align-items:center;justify-content:center}
.cam-react-dock{position:absolute;right:8px;bottom:12px}.cam-react-bar{display:flex;gap:4px}[hidden]{display:none!important}</style></head>
<body><div class=cam-frame><video class=cam-rtc-video autoplay playsinline muted hidden></video><img class=cam-rtc-snap alt="" hidden>
<div class=cam-offline hidden>${esc(s.name)}: de cam is nu niet live.</div><div class=cam-react-dock><div class=cam-react-bar>$buttons</div></div></div>
<script>
var id=${s.id},api='/cam_signal',v=document.querySelector('.cam-rtc-video'),sn=document.querySelector('.cam-rtc-snap'),off=document.querySelector('.cam-offline'),peer=null,pc=null;
function post(f){var b=new URLSearchParams(f);b.set('stream_id',id);return fetch(api,{method:'POST',body:b}).then(function(r){return r.json();});}
function react(k){fetch('/cam_react?id='+id,{method:'POST',body:new URLSearchParams({k:k})});}
function tick(){post({action:'state'}).then(function(s){
 off.hidden=!!s.live;
 if(!s.live){v.hidden=true;sn.hidden=true;if(pc){pc.close();pc=null;}peer=null;return;}
 if(s.snap_v&&!(v.srcObject&&v.videoWidth)){sn.src=api+'?action=snapimg&stream_id='+id+'&v='+s.snap_v;sn.hidden=false;}
 if(!peer&&window.RTCPeerConnection){peer='-';post({action:'join'}).then(function(j){peer=j.peer||null;});}
 else if(peer&&peer!='-'){post({action:'vpoll',peer:peer}).then(function(p){(p.signals||[]).forEach(sig);});}
});}
function sig(s){if(s.kind!='offer'&&s.kind!='signal')return;var o=JSON.parse(s.payload);if(pc)pc.close();
 pc=new RTCPeerConnection({iceServers:[]});
 pc.ontrack=function(e){v.srcObject=e.streams[0];v.hidden=false;sn.hidden=true;};
 pc.setRemoteDescription({type:'offer',sdp:o.sdp}).then(function(){return pc.createAnswer();}).then(function(a){return pc.setLocalDescription(a);})
 .then(function(){return new Promise(function(res){pc.onicegatheringstatechange=function(){if(pc.iceGatheringState=='complete')res();};setTimeout(res,2000);});})
 .then(function(){post({action:'answer',peer:peer,payload:JSON.stringify({sdp:pc.localDescription.sdp})});
  post({action:'rep',peer:peer,payload:JSON.stringify({ok:false,c:0,p:'host'})});});}
tick();setInterval(tick,1500);
</script></body></html>"""
    return Resp(200, "text/html; charset=utf-8", html.toByteArray())
}
