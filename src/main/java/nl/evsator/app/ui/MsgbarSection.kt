/*
 * Shows a station's message bar as a Compose card. The card polls the API every 30 seconds while
 * the screen is at least STARTED, and it shows nothing until a successful response arrives.
 * Collapsed, every message is joined into one annotated string that MsgbarTicker scrolls from
 * right to left; expanded, each message gets its own MsgbarLine. The write button opens
 * MsgbarWriteDialog, which posts the name, the message and the captcha answer against the current
 * cap value. When the dialog closes, the card reloads its data.
 */
package nl.evsator.app.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import coil.compose.AsyncImage
import kotlinx.coroutines.launch
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.MsgbarPublic
import nl.evsator.app.i18n.L
import kotlinx.coroutines.delay

/** Berichtenbalk: wordt alleen getoond als die voor de app is ingeschakeld en niet
 *  uit staat. Ingeklapt lopen de berichten als een band voorbij; uitgeklapt als lijst. */
@Composable
fun MsgbarCard(vm: MainViewModel, stationId: Int, modifier: Modifier = Modifier) {
    // Keyed on stationId, so switching station resets this to null and hides the card until the
    // new station's first successful load.
    var data by remember(stationId) { mutableStateOf<MsgbarPublic?>(null) }
    // Also keyed on stationId, so every station starts collapsed.
    var expanded by remember(stationId) { mutableStateOf(false) }
    var writing by remember { mutableStateOf(false) }
    val owner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // A response whose ok is false leaves data untouched, so a failed poll keeps the last good
    // list on screen.
    suspend fun reload() {
        val mp = vm.api.msgbar(stationId)
        if (mp.ok) data = mp
    }

    // Laden zolang het scherm zichtbaar is.
    LaunchedEffect(stationId, owner) {
        // repeatOnLifecycle cancels this loop when the lifecycle drops below STARTED and starts it
        // again on return, so each return triggers an immediate reload before the next 30-second
        // wait.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                reload()
                delay(30_000)
            }
        }
    }

    // Until the first successful reload, the composable emits nothing at all.
    val d = data ?: return
    // Hidden when the app flag is false or mode is exactly "off"; any other mode value shows the
    // card.
    if (!d.app || d.mode == "off") return

    Surface(modifier = modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp),
        color = StColors.surface.copy(alpha = 0.85f)) {
        Column(modifier = Modifier.padding(12.dp)) {
            // Kop
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(L.t("\ud83d\udcac Berichtenbalk"), modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                // With one message the toggle is hidden while collapsed, but it stays visible
                // while expanded so the user can always collapse again, even after the list
                // shrinks.
                if (d.items.size > 1 || expanded) {
                    // The item count is passed to L.t for the {0} placeholder, e.g. three messages
                    // give "Alle (3)".
                    Text(if (expanded) L.t("Minder") else L.t("Alle ({0})", d.items.size),
                        color = StColors.tealLight, style = MaterialTheme.typography.labelMedium,
                        modifier = Modifier.clickable { expanded = !expanded }.padding(4.dp))
                }
            }
            Spacer(Modifier.height(6.dp))

            // The empty-list hint wins over the expanded state, so an expanded card with no items
            // still shows the hint.
            if (d.items.isEmpty()) {
                Text(L.t("Nog geen berichten. Laat jij als eerste iets achter?"),
                    color = StColors.muted, style = MaterialTheme.typography.bodySmall)
            } else if (expanded) {
                // Lijst: alle berichten.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    d.items.forEach { m -> MsgbarLine(m.name, m.message, m.whenText) }
                }
            } else {
                // Balk: alle berichten achter elkaar in één lopende band.
                val base = StColors.tealLight
                // Keyed on the item list and colour, so the annotated string is rebuilt only when
                // those change rather than on every recomposition.
                val ticker = remember(d.items, base) {
                    buildAnnotatedString {
                        // The bullet separator goes before every item except the first, so items A
                        // and B give "A: x • B: y" with no leading or trailing bullet.
                        d.items.forEachIndexed { i, m ->
                            if (i > 0) append("     \u2022     ")
                            // Only the name span carries the teal bold style; the ": " and the
                            // message take the Text's default style.
                            withStyle(SpanStyle(color = base, fontWeight = FontWeight.Bold)) { append(m.name) }
                            append(": "); append(m.message)
                        }
                    }
                }
                // Tapping the scrolling band expands the card, which is the only way to expand
                // when there is just one message.
                MsgbarTicker(ticker, modifier = Modifier.fillMaxWidth()
                    .clickable { expanded = true })
            }

            // Schrijven
            TextButton(onClick = { writing = true }, modifier = Modifier.padding(top = 2.dp)) {
                Text(L.t("Schrijf"))
            }
        }
    }

    // The same onDone closes the dialog on dismiss, Cancel and OK, and it always triggers a reload
    // so a newly posted message appears.
    if (writing) MsgbarWriteDialog(vm, stationId, d) {
        writing = false
        // Uses the card's scope, which outlives the dialog, so the reload is not cancelled when
        // the dialog leaves composition.
        scope.launch { reload() }
    }
}

/** De balk: een regel die steeds van rechts de breedte door schuift, in een vast
 *  tempo (45 dp per seconde, minstens 3 seconden per ronde). */
@Composable
private fun MsgbarTicker(text: AnnotatedString, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // Stays 0 until the Box is first measured; the effect does nothing while either width is 0.
    var boxW by remember { mutableIntStateOf(0) }   // zichtbare breedte
    var txtW by remember { mutableIntStateOf(0) }   // tekstbreedte
    val offset = remember { Animatable(0f) }

    // Keyed on text and both widths, so new text or a resize restarts the cycle from the right
    // edge with a recalculated duration.
    LaunchedEffect(text, boxW, txtW) {
        if (boxW == 0 || txtW == 0) return@LaunchedEffect
        val pxPerSec = with(density) { 45.dp.toPx() }   // gangetje
        // The text travels from offset boxW to -txtW, a distance of boxW + txtW. At density 2,
        // speed is 90 px/s: a 720 px box with 1080 px of text gives 1800/90 = 20 s (20000 ms),
        // while 90 + 90 px gives 2000 ms, which is raised to 3000.
        val durationMs = (((boxW + txtW) / pxPerSec) * 1000).toInt().coerceAtLeast(3000)
        offset.snapTo(boxW.toFloat())                    // rand rechts
        while (true) {
            // Linear easing keeps the speed constant within a lap, and the snap back makes every
            // lap start just past the right edge.
            offset.animateTo(-txtW.toFloat(), animationSpec = tween(durationMs, easing = LinearEasing))
            offset.snapTo(boxW.toFloat())                // weer helemaal rechts
        }
    }

    // clipToBounds hides the text wherever it extends past the box during its travel.
    Box(modifier = modifier.clipToBounds().onSizeChanged { boxW = it.width }) {
        // An unbounded wrapContentWidth lets the single line measure its full width beyond the
        // box, so txtW is the real text width. offset is read inside graphicsLayer, so the
        // animation moves the layer without recomposing the Text, and before the box is measured
        // the text sits at 0.
        Text(
            text, maxLines = 1, softWrap = false,
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier
                .wrapContentWidth(Alignment.Start, unbounded = true)
                .onSizeChanged { txtW = it.width }
                .graphicsLayer { translationX = if (boxW == 0) 0f else offset.value },
        )
    }
}

/** Eén bericht: naam en tijd op één regel, het bericht eronder. */
@Composable
private fun MsgbarLine(name: String, message: String, whenText: String,
    maxLines: Int = 6) {
    // The time is left out when whenText is blank, and long messages are cut at maxLines (6 by
    // default) with an ellipsis.
    Column(modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(name, color = StColors.tealLight, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelLarge)
            if (whenText.isNotBlank()) {
                Text("  $whenText", color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            }
        }
        Text(message, style = MaterialTheme.typography.bodyMedium, maxLines = maxLines,
            overflow = TextOverflow.Ellipsis)
    }
}

/** "Schrijf": naam (onthouden), bericht en de cijfercode-captcha. */
@Composable
private fun MsgbarWriteDialog(vm: MainViewModel, stationId: Int, mp: MsgbarPublic, onDone: () -> Unit) {
    val context = LocalContext.current
    // The name is stored under "chat_name" in the private "extras" preferences and prefills the
    // name field the next time the dialog opens.
    val prefs = remember { context.getSharedPreferences("extras", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()

    var name by remember { mutableStateOf(prefs.getString("chat_name", "") ?: "") }
    var message by remember { mutableStateOf("") }
    var answer by remember { mutableStateOf("") }
    // The captcha image URL is built from cap, so replacing cap after a refresh tap or a failed
    // post loads a new image.
    var cap by remember { mutableStateOf(mp.cap) }           // voor vernieuwen
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Once set, the dialog shows only this text and an OK button.
    var done by remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDone,
        title = { Text(L.t("Bericht plaatsen")) },
        text = {
            if (done != null) {
                Text(done!!)
            } else {
                Column {
                    // Input is capped as it is typed: the name at 40 characters, the message at
                    // 200, and the answer at 5 digits with non-digits dropped.
                    OutlinedTextField(value = name, onValueChange = { name = it.take(40) },
                        label = { Text(L.t("Naam")) }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    Spacer(Modifier.height(6.dp))
                    OutlinedTextField(value = message, onValueChange = { message = it.take(200) },
                        label = { Text(L.t("Bericht")) },
                        supportingText = { Text("${message.length}/200") },
                        maxLines = 4, minLines = 2, modifier = Modifier.fillMaxWidth())
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        AsyncImage(model = vm.api.msgbarCapUrl(stationId, cap), contentDescription = L.t("Controlecode"),
                            modifier = Modifier.width(120.dp).height(38.dp)
                                .clickable {
                                    scope.launch {
                                        // Refetches the full message-bar data but keeps only its
                                        // cap. On a non-ok response the old code stays, yet the
                                        // answer is still cleared.
                                        vm.api.msgbar(stationId).takeIf { it.ok }?.let { cap = it.cap }
                                        answer = ""
                                    }
                                })
                        Spacer(Modifier.width(8.dp))
                        OutlinedTextField(value = answer, onValueChange = { answer = it.filter(Char::isDigit).take(5) },
                            label = { Text("?") }, singleLine = true, modifier = Modifier.weight(1f),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
                    }
                    Text(L.t("Tik op het plaatje voor een nieuwe code. Links zijn niet toegestaan."),
                        color = StColors.muted, style = MaterialTheme.typography.labelSmall)
                    if (error != null) Text(error!!, color = StColors.down, style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 6.dp))
                }
            }
        },
        confirmButton = {
            if (done != null) TextButton(onClick = onDone) { Text("OK") }
            else TextButton(enabled = !busy, onClick = {
                scope.launch {
                    // busy disables the send button while the request runs, so a second tap cannot
                    // post twice.
                    busy = true; error = null
                    val n = name.trim(); val msg = message.trim()
                    when {
                        // Validation uses the trimmed values, so a whitespace-only name or message
                        // fails here without any request.
                        n.isEmpty() || msg.isEmpty() -> error = L.t("Vul je naam en een bericht in.")
                        else -> {
                            // The name is saved before posting, so it is remembered even if the
                            // post is rejected.
                            prefs.edit().putString("chat_name", n).apply()
                            val r = vm.api.msgbarPost(stationId, n, msg, cap.toString(), answer)
                            if (r.ok) {
                                // queued true means the server will show the message later;
                                // otherwise it is visible at once. Either way the typed message is
                                // cleared.
                                message = ""; done = if (r.queued == true)
                                    L.t("Goed geschreven. Je bericht wordt zo meteen zichtbaar.")
                                else L.t("Bedankt! Je bericht staat er nu in.")
                            } else {
                                // Shows the server's error text when it is non-blank, and
                                // otherwise a generic retry message.
                                error = r.error?.takeIf { it.isNotBlank() } ?: L.t("Dat is niet gelukt. Probeer het nog eens.")
                                vm.api.msgbar(stationId).takeIf { it.ok }?.let { cap = it.cap } // nieuwe code na een fout
                                answer = ""
                            }
                        }
                    }
                    busy = false
                }
            }) { Text(if (busy) L.t("Bezig...") else L.t("Verstuur")) }
        },
        dismissButton = {
            if (done == null) TextButton(onClick = onDone) { Text(L.t("Annuleren")) }
        },
    )
}
