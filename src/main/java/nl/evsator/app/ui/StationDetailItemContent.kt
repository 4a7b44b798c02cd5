/*
 * Renders the single scrolling column of a station detail page inside a lazy list item, top to
 * bottom: artwork, live status, now-playing title, station notice, accent-themed player controls,
 * social, chat, camera, vote, request and call actions, show schedule, statistics, tag pills and
 * the listener chart. Every input comes from the caller; reactive ones arrive as State holders
 * (playerState, voteLocks, historyMap, now), so reading them here recomposes this item when they
 * change. The function writes to chatOpen to ask the caller to open chat, and it owns a local
 * songReq flag for the request dialog. User actions go to MainViewModel (vote, watchCam), to
 * Links.open, or to the system dialer.
 */
package nl.evsator.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ListenerHistory
import nl.evsator.app.data.NowPlaying
import nl.evsator.app.data.RecentTrack
import nl.evsator.app.data.Station
import nl.evsator.app.data.StationLookPublic
import nl.evsator.app.i18n.L
import nl.evsator.app.playback.PlayerState

/** De ene grote kolom op het station-scherm (hero → grafiek). */
@Composable
internal fun LazyItemScope.StationDetailItemContent(
    title: Pair<String, String?>?,
    station: Station,
    online: Boolean,
    model: MainViewModel,
    stLook: StationLookPublic?,
    stAccent: Color,
    isCurrent: Boolean,
    chatOpen: MutableState<Boolean>,
    playing: NowPlaying?,
    stationId: Int,
    art: String?,
    listeners: Int?,
    context: Context,
    playerState: State<PlayerState>,
    voteLocks: State<Map<Int, Long>>,
    now: MutableLongState,
    historyMap: State<Map<Int, ListenerHistory>>,
) {
    // Everything below is centred horizontally inside 20 dp side padding; the rows further down
    // fill this width and split it with weight.
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier.padding(top = 8.dp).size(220.dp).clip(RoundedCornerShape(20.dp))
                .background(StColors.surfaceHigh),
            contentAlignment = Alignment.Center,
        ) {
            // The artwork wins when present. Without it, StationLogo gets station = null and only
            // the name, at the same 220 dp as the box, so the square is filled either way.
            if (art != null) {
                AsyncImage(model = art, contentDescription = null,
                    modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            } else {
                StationLogo(logoUrl = null, name = station.name, size = 220.dp)
            }
        }
        Spacer(Modifier.height(14.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            LiveDot(live = online)
            Spacer(Modifier.width(6.dp))
            // The listener suffix needs all three conditions: online, a known count and
            // showListeners. For example, online with listeners = 37 appends the translated " ·
            // {0} luisteraars" with 37 in the placeholder. An offline station shows plain
            // "OFFLINE" even when a count is known.
            Text(
                (if (online) "LIVE" else "OFFLINE") + (if (online && listeners != null && station.showListeners) L.t(" · {0} luisteraars", listeners) else ""),
                color = if (online) StColors.live else StColors.muted,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        Spacer(Modifier.height(6.dp))
        // title.first is the heading and falls back to the station name when title is null.
        // title.second only adds a subtitle line when it is non-null.
        Text(title?.first ?: station.name, style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            maxLines = 2, overflow = TextOverflow.Ellipsis)
        title?.second?.let {
            Text(it, color = StColors.tealLight, style = MaterialTheme.typography.bodyLarge, textAlign = TextAlign.Center)
        }

        // Song thumbs onder de titel, alleen als het station live is.
        if (online && title != null) SongThumbs(model, station.id, title.first, Modifier.padding(top = 10.dp))
        // 📢 Persoonlijke boodschap van het station.
        stLook?.notice?.takeIf { it.isNotBlank() }?.let { StationNoticeBanner(it, stLook.noticeStyle, stLook.noticeLink, { u -> Links.open(context, u) }, Modifier.padding(top = 12.dp)) }
        Spacer(Modifier.height(16.dp))
        // The accent colour is provided only around StationDetailAccentContent, so only that
        // subtree sees stAccent; the rest of the column keeps the fixed StColors palette.
        CompositionLocalProvider(LocalStationAccent provides stAccent) {
            StationPlayButton(isCurrent, station, model, playerState)()
        }
        val st = playerState.value
        // A single PlayerState is read here, so its error is shown only when this station is the
        // current one.
        if (isCurrent && st.error != null) {
            Text(st.error, color = StColors.down, style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 6.dp))
        }

        // Social links owned by the station (shown only when present).
        stLook?.socials?.let { StationSocialsRow(it, { u -> Links.open(context, u) }, Modifier.fillMaxWidth().padding(top = 12.dp)) }
        // Station chat — only when the station has chat on and the app config enables station chat.
        val appConfig by model.appConfig.collectAsStateWithLifecycle()
        // The button needs both the station's chatOn flag and the app-wide stationChat setting.
        // When stLook is null, the == true comparison is false and no button appears.
        if (stLook?.chatOn == true && appConfig.stationChat) {
            // This only sets the caller-owned flag to true; showing and closing the chat is left
            // to whoever holds chatOpen.
            FilledTonalButton(onClick = { chatOpen.value = true }, modifier = Modifier.padding(top = 12.dp)) {
                Text(L.t("💬 Station-chat"))
            }
        }
        // Boodschapbord; niet voor catalogus-stations.
        if (!station.isCatalog) MsgbarCard(model, station.id, Modifier.padding(top = 12.dp))
        // 📹 Live camera — only when the cam is live and has a URL.
        if (station.camLive && station.camUrl != null) {
            Spacer(Modifier.height(12.dp))
            Button(onClick = { model.watchCam(station.id) },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC2626), contentColor = Color.White)) {
                Text(L.t("📹 Live bekijken"))
            }
            // Caption under the button; falls back to the host name when no caption is filled in.
            (station.camCaption?.takeIf { it.isNotBlank() }
                ?: station.camHost?.let { L.t("{0} staat voor de camera", it) })?.let {
                Text(it, color = StColors.muted, style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp))
            }
            Text(L.t("💬 Met live-chat: praat mee met de DJ en andere luisteraars"), color = Color(0xFF5EEAD4),
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        }
        // When no play address exists, this text explains why playback cannot start.
        if (station.playUrl == null) {
            Text(L.t("Geen afspeeladres beschikbaar"), color = StColors.muted,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
        Spacer(Modifier.height(18.dp))

        // Stemmen + website.
        val locks by voteLocks
        // Both children use weight(1f). With a website they share the width equally, and a lone
        // button takes the full width. For a catalog station without a website the row stays
        // empty.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            if (!station.isCatalog) {
                // A missing entry means the station has no vote lock.
                val until = locks[station.id]
                // The vote stays disabled while the stored lock time is still ahead of now. For
                // example, until = 1000 and now = 900 gives a cooldown; once now reaches 1000 it
                // ends. Because now is a state read here, each tick of it re-evaluates this and
                // can re-enable the button.
                val cooldown = until != null && until > now.longValue
                Button(onClick = { model.vote(station) }, modifier = Modifier.weight(1f),
                    enabled = !cooldown,
                    colors = ButtonDefaults.buttonColors(containerColor = StColors.teal, contentColor = StColors.onAccent),
                ) {
                    // VoteButtonContent receives the lock time and the clock so it can render the
                    // remaining wait rather than a plain label.
                    with(VoteButtonContent(cooldown, until, now)) { invoke() }
                }
            }
            // Website link — only when the station has one.
            station.websiteUrl?.takeIf { it.isNotBlank() }?.let { u ->
                OutlinedButton(onClick = { Links.open(context, u) }, modifier = Modifier.weight(1f)) {
                    Text(L.t("🌐 Website"))
                }
            }
        }
        // Nummer aanvragen + verzoekpagina (alleen als het station er een heeft).
        var songReq by remember { mutableStateOf(false) }
        Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Opening the request dialog only flips the remembered flag. The flag lives in this
            // composition, so it survives recomposition but resets when the item leaves
            // composition.
            OutlinedButton(onClick = { songReq = true }, modifier = Modifier.weight(1f)) {
                Text(L.t("🎵 Nummer aanvragen"))
            }
            station.requestUrl?.takeIf { it.isNotBlank() }?.let { u ->
                OutlinedButton(onClick = { Links.open(context, u) }, modifier = Modifier.weight(1f)) {
                    Text(L.t("🔗 Verzoekpagina"))
                }
            }
        }
        // The trailing lambda is the dismiss callback. It clears the flag, and the dialog
        // disappears on the next recomposition.
        if (songReq) SongRequestDialog(model, station.id, station.name) { songReq = false }
        // Bel-knop — only when the station provides a phone number; opens the dialer.
        station.phone?.takeIf { it.isNotBlank() }?.let { ph ->
            Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // runCatching swallows any failure from startActivity, such as a device without a
                // dialer app, so a tap never crashes the screen.
                OutlinedButton(onClick = { runCatching {
                    // Keeps only digits and plus signs for the tel: URI. For example, "+31
                    // (0)20-123" becomes "+31020123".
                    val clean = ph.filter { it.isDigit() || it == '+' }
                    context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
                } }, modifier = Modifier.weight(1f)) { Text(L.t("📞 Bel de studio")) }
                // WhatsApp — only when the station has a WhatsApp number.
                val wa = station.whatsAppNumber
                // The WhatsApp button sits inside the phone block, so it needs both a non-blank
                // phone and a WhatsApp number. The number is put into the wa.me link unchanged.
                if (wa != null) OutlinedButton(onClick = { Links.open(context, "https://wa.me/$wa") }, modifier = Modifier.weight(1f)) { Text(L.t("💬 WhatsApp")) }
            }
            // The request line shows the number as stored, not the cleaned dialing form.
            Text(L.t("Verzoeklijn: {0}", ph), color = StColors.muted, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 4.dp))
        }

        // Current and next show.
        ShowBlock(playing?.showNow, playing?.showNext)

        Spacer(Modifier.height(16.dp))
        // The monthly votes, total votes and 24-hour listens get equal thirds of the width. The
        // numbers are shown as raw integers without formatting.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            StatBox(
                label = L.t("Stemmen"), value = "${station.votesMonth}",
                sub = L.t("deze periode"), modifier = Modifier.weight(1f),
            )
            StatBox(
                label = L.t("Totaal"), value = "${station.votes}",
                sub = "stemmen", modifier = Modifier.weight(1f),
            )
            StatBox(
                label = L.t("Geluisterd"), value = "${station.listens24h}",
                sub = L.t("laatste 24 u"), modifier = Modifier.weight(1f),
            )
        }

        Spacer(Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
            // Blank FM and city values are skipped, while qualityLabel is only null-checked; when
            // all three are absent the row is empty.
            station.fm?.takeIf { it.isNotBlank() }?.let { Pill("$it FM") }
            station.qualityLabel?.let { Pill(it) }
            station.city?.takeIf { it.isNotBlank() }?.let { Pill(it) }
        }

        // ——— Luisteraarsgrafiek ———
        historyMap.value[stationId]?.let { h ->
            Spacer(Modifier.height(16.dp))
            // The chart is looked up by the stationId parameter, not station.id, and is shown only
            // when the history map has an entry for it.
            ListenerChart(history = h)
        }
    }
}

internal class RecentTrackItemContent(
    private val items: List<RecentTrack>,
    private val context: Context,
) {
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val t = items[index]
        // Artist and title joined by a space, else text, else empty; artist "A" with null title
        // gives "A".
        val line = listOfNotNull(t.artist, t.title).joinToString(" ").ifBlank { t.text ?: "" }
        Row(
            Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 4.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Logo label falls back from artist to title, then "?".
            StationLogo(t.artUrl, t.artist ?: t.title ?: "?", 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    t.title ?: t.text ?: "",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.marquee(),
                )
                // Empty when both artist and time are null; "X" and "12:00" give "X · 12:00".
                Text(
                    listOfNotNull(t.artist, t.time).joinToString(" · "),
                    color = StColors.muted,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Copy and share buttons appear only when there is non-blank text to act on.
            if (line.isNotBlank()) {
                // Keyed on context and line, so the action is rebuilt only when either changes.
                val onCopyLine = remember(context, line) { CopyLineAction(context, line) }
                TextButton(onClick = onCopyLine) { Text("Copy line", maxLines = 1, overflow = TextOverflow.Ellipsis) }
                val onShareLine = remember(context, line) { ShareLineAction(context, line) }
                TextButton(onClick = onShareLine) { Text("Share line", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            }
        }
    }
}
