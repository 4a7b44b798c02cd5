/*
 * Holds reusable pieces of the station manage screen and its message-bar pane. Most are
 * composables that draw from the data passed in and report taps through callbacks, leaving every
 * change of state to the caller. The guestbook card and GuestbookCardContent both draw through
 * MessageContent and hand it an "armed" state used for the two-tap delete. BgImage is the one
 * non-UI part: it decodes, shrinks and re-encodes a picked photo on the IO dispatcher, and returns
 * the JPEG bytes or null.
 */
package nl.evsator.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.ManageData
import nl.evsator.app.data.ManageDj
import nl.evsator.app.data.ManageEdit
import nl.evsator.app.data.ManageGbMessage
import nl.evsator.app.data.MsgbarOwner
import nl.evsator.app.i18n.L
import java.io.ByteArrayOutputStream

/** The manage screen's tabs as chips that wrap onto more lines. */
@Composable
internal fun WrapTabs(tabs: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    FlowRow(Modifier.fillMaxWidth().padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Selection is by position, so the caller's index must follow the order of tabs.
        tabs.forEachIndexed { i, t -> StChip(t, selected == i) { onSelect(i) } }
    }
}

/** Top of the deejays pane: a short note and the add button (up to [ManageData.maxDjs]). */
@Composable
internal fun DjsPaneHeader(data: ManageData, onAdd: () -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        Text(L.t("Deejays"), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(L.t("Foto, bio en studio-rechten voor meerdere stations stel je in op de website (Deejays)."),
            color = StColors.muted, style = MaterialTheme.typography.bodySmall)
        // The add button greys out once the list reaches the limit. With maxDjs 5 and five
        // deejays, for example, it is disabled until one is deleted.
        Button(onClick = onAdd, enabled = data.djs.size < data.maxDjs, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) {
            Text(L.t("+ Deejay toevoegen"))
        }
    }
}

/** One deejay with its show and studio login, and edit/delete. */
@Composable
internal fun DjItem(dj: ManageDj, onEdit: () -> Unit, onDelete: () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = StColors.surface) {
        Row(Modifier.padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(dj.name, fontWeight = FontWeight.Bold)
                // A null or blank show title is left out instead of drawing an empty line.
                dj.showTitle?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // With camEnabled true but no camLogin, the label still reads as a studio login
                // with an empty name.
                Text(if (dj.camEnabled) L.t("studio-login: {0}", dj.camLogin ?: "") else L.t("geen studio-login"),
                    color = StColors.muted, style = MaterialTheme.typography.labelSmall)
            }
            TextButton(onClick = onEdit) { Text(L.t("Wijzig")) }
            TextButton(onClick = onDelete) { Text(L.t("Verwijderen"), color = StColors.down) }
        }
    }
}

/**
 * One guestbook message with its moderation buttons; hidden, pending or reported messages get a
 * gold tint. Deleting takes two taps on the card itself.
 */
@Composable
internal fun GuestbookItem(
    gb: ManageGbMessage,
    onAct: (Int, String) -> Unit,
    onReply: (ManageGbMessage) -> Unit,
    onConfirm: (ManageGbMessage) -> Unit,
) {
    // Remembered without a key, so the armed state belongs to this card's place in composition and
    // starts as null.
    val armed = remember { mutableStateOf<Int?>(null) }
    Surface(
        Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp),
        color = if (gb.status == "visible" && gb.reports <= 0) StColors.surface else StColors.gold.copy(alpha = 0.1f),
    ) {
        MessageContent(gb, onAct, onReply, armed)
    }
}

/** The guestbook card body for GuestbookItemContent, whose action callback takes (action, id). */
@Composable
internal fun GuestbookCardContent(bericht: ManageGbMessage, onAct: (String, Int) -> Unit, replyTo: MutableState<Int?>, armed: MutableState<Int?>) {
    // Swaps the argument order, because MessageContent calls back with (id, action) and this
    // caller expects (action, id). A reply only records the message id in replyTo.
    MessageContent(bericht, { id, what -> onAct(what, id) }, { replyTo.value = it.id }, armed)
}

/** The station's categories as chips; at most [ManageEdit.maxCategories] can be on. */
@Composable
internal fun CategoryChips(e: ManageEdit, cats: Set<String>, onChange: (Set<String>) -> Unit) {
    // Chips follow the order of allCategories, not the order in which they were switched on.
    e.allCategories.forEach { c ->
        val on = c.key in cats
        StChip(c.label, on) {
            // Tapping an active chip always removes it. Tapping an inactive one adds it only while
            // fewer than maxCategories are on. With a limit of 3 and three on, a fourth tap calls
            // onChange with the same set, so nothing changes.
            onChange(if (on) cats - c.key else if (cats.size < e.maxCategories) cats + c.key else cats)
        }
    }
}

/** Top of the message-bar pane: its switches, mode and the clear-all button. */
@Composable
internal fun LazyItemScope.MsgbarManageHeader(
    d: MsgbarOwner,
    scope: CoroutineScope,
    data: MutableState<MsgbarOwner?>,
    vm: MainViewModel,
    streamId: Int,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    confirmClear: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth()) {
        // The content lambda is built from the pane's shared state and invoked with this item's
        // LazyItemScope as receiver; the Column only stretches it to full width.
        MsgbarManageItemContent(d, scope, data, vm, streamId, error, busy, confirmClear)(this@MsgbarManageHeader)
    }
}

/** Label of the message bar's clear-all button. */
internal val msgbarManageLabel: @Composable RowScope.() -> Unit = { MsgbarManageTextButtonLambda(this) }

/** Empty-list notice with an icon. */
@Composable
internal fun StEmpty(text: String, icon: ImageVector) {
    Column(Modifier.fillMaxWidth().padding(32.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The icon has no content description, so screen readers read only the text below it.
        Icon(icon, null, Modifier.size(40.dp), tint = StColors.muted)
        Spacer(Modifier.height(8.dp))
        Text(text, color = StColors.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Turns a picked photo into a JPEG for upload, at most 1920 px on its longest side; null if unreadable. */
object BgImage {
    /**
     * Decoding and compressing run on the IO dispatcher, so callers can await this from the main
     * thread.
     */
    suspend fun prepare(context: Context, uri: Uri): ByteArray? = withContext(Dispatchers.IO) {
        // Any exception while opening, decoding or compressing becomes null instead of reaching
        // the caller.
        runCatching {
            // A missing stream or an undecodable image also ends in null.
            val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
                ?: return@runCatching null
            // The scale never goes above 1, so small photos are never enlarged. For example,
            // 4000×3000 gives 1920/4000 = 0.48, and the result is 1920×1440; 1000×800 keeps scale
            // 1 and is not resized.
            val scale = minOf(1f, 1920f / maxOf(bmp.width, bmp.height))
            val out = if (scale < 1f)
                // coerceAtLeast(1) keeps a very thin side from rounding to zero. 5000×2 scales by
                // 0.384, and the height 0.768 becomes 1 instead of 0.
                Bitmap.createScaledBitmap(bmp, (bmp.width * scale).toInt().coerceAtLeast(1), (bmp.height * scale).toInt().coerceAtLeast(1), true)
            else bmp
            // JPEG quality 85 is applied whether or not the image was scaled, so a small PNG is
            // also re-encoded as JPEG.
            ByteArrayOutputStream().also { out.compress(Bitmap.CompressFormat.JPEG, 85, it) }.toByteArray()
        }.getOrNull()
    }
}
