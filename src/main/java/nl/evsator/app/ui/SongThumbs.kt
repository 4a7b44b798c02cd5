/*
 * Shows thumbs-up and thumbs-down counts for the song playing on a station, plus a button that
 * searches for that song in an outside app. SongThumbs keeps one SongThumb value, refreshes it by
 * polling vm.api.songThumb, and changes it locally the moment a vote is tapped. It then sends the
 * vote and replaces the local value with the server's reply. ThumbPill draws one tappable vote
 * pill, and SongLookup opens a menu that starts a view intent with the song as a search query.
 */
package nl.evsator.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.SongThumb
import nl.evsator.app.i18n.L

// Per-song thumbs up/down plus a "look up this song" menu.
@Composable
fun SongThumbs(vm: MainViewModel, stationId: Int, song: String, modifier: Modifier = Modifier) {
    val scope = rememberCoroutineScope()
    // The state is reset only when stationId changes, so a new song on the same station keeps
    // showing the old counts until the next successful fetch.
    var t by remember(stationId) { mutableStateOf(SongThumb()) }
    var busy by remember { mutableStateOf(false) }

    // Polls the current song's thumbs every 20 seconds.
    LaunchedEffect(stationId, song) {
        // Changing stationId or song restarts the loop, so a new song is fetched at once; replies
        // with ok false are dropped and the last good value stays.
        while (true) { val n = vm.api.songThumb(stationId); if (n.ok) t = n; delay(20_000) }
    }
    // Until a reply brings a non-null song, nothing is drawn; this also lets SongLookup rely on
    // t.song below.
    if (t.song == null) return

    fun send(target: Int) {
        // While busy is set, further taps are ignored; only the launched coroutine clears it
        // again.
        if (busy) return; busy = true
        // Tapping the thumb that is already chosen sends 0, which takes the vote back.
        val next = if (t.mine == target) 0 else target
        // The old vote is removed and the new one added. For example, with up=5, down=2, mine=1
        // and a tap on down: next=-1, up=5-1=4, down=2+1=3, mine=-1.
        t = t.copy(up = t.up - (if (t.mine == 1) 1 else 0) + (if (next == 1) 1 else 0),
                   down = t.down - (if (t.mine == -1) 1 else 0) + (if (next == -1) 1 else 0), mine = next)
        // A successful reply replaces the local guess; if the reply fails, the local guess stays
        // until the next poll.
        scope.launch { val n = vm.api.songThumb(stationId, next); if (n.ok) t = n; busy = false }
    }

    Row(modifier, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        ThumbPill("👍", t.up, t.mine == 1, StColors.teal, L.t("Leuk nummer")) { send(1) }
        ThumbPill("👎", t.down, t.mine == -1, Color(0xFFEF4444), L.t("Niet mijn ding")) { send(-1) }
        SongLookup(t.song!!)
    }
}

@Composable
private fun ThumbPill(icon: String, count: Int, selected: Boolean, color: Color, label: String, onClick: () -> Unit) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The chosen pill is drawn 8% larger, and the size change is animated.
    val scale by animateFloatAsState(if (selected) 1.08f else 1f, label = "thumb")
    val bg = if (selected) color.copy(alpha = 0.25f) else Color.White.copy(alpha = 0.06f)
    val border = if (selected) color else Color.White.copy(alpha = 0.14f)
    Row(
        Modifier.scale(scale).clip(RoundedCornerShape(50)).background(bg).border(1.dp, border, RoundedCornerShape(50))
            .clickable(onClickLabel = label) { Haptics.tick(ctx); onClick() }.padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(icon, style = MaterialTheme.typography.titleMedium)
        Spacer(Modifier.width(6.dp))
        Text(count.toString(), color = if (selected) Color.White else StColors.muted, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun SongLookup(song: String) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    var open by remember { mutableStateOf(false) }
    // Replacing " - " turns "Artist - Title" into "Artist Title"; the form encoding then turns
    // spaces into '+'.
    val q = remember(song) { java.net.URLEncoder.encode(song.replace(" - ", " "), "UTF-8") }
    fun go(url: String) {
        open = false
        // NEW_TASK lets the intent start from a context that is not an Activity, and runCatching
        // drops failures such as no app being able to handle the URL.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
    Box {
        Row(
            Modifier.clip(RoundedCornerShape(50)).background(Color.White.copy(alpha = 0.06f))
                .border(1.dp, Color.White.copy(alpha = 0.14f), RoundedCornerShape(50))
                .clickable(onClickLabel = L.t("Nummer opzoeken")) { open = true }.padding(horizontal = 14.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("🔎", style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.width(6.dp))
            Text(L.t("Zoek"), color = StColors.muted, fontWeight = FontWeight.Bold)
        }
        // Each item calls go, which closes the menu before it starts the intent.
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            DropdownMenuItem(text = { Text("Spotify") }, onClick = { go("https://open.spotify.com/search/$q") })
            DropdownMenuItem(text = { Text("YouTube") }, onClick = { go("https://www.youtube.com/results?search_query=$q") })
            DropdownMenuItem(text = { Text("Apple Music") }, onClick = { go("https://music.apple.com/search?term=$q") })
        }
    }
}
