/*
 * Renders the configured notice as a full-width lazy-list row, with colours chosen by the notice
 * style. When a link is set, the row shows an arrow and opens that link on tap. All values are
 * read from the AppConfig state while composing, so a config change recomposes the banner.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import nl.evsator.app.MainViewModel
import nl.evsator.app.data.AppConfig

internal class NoticeBanner(
    private val vm: MainViewModel,
    private val look: State<AppConfig>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Background and text colour depend on the configured notice style
        val bg: Color
        val txt: Color
        // Any other style, including an empty one, uses the third colour pair.
        when (look.value.noticeStyle) {
            "warn" -> {
                bg = Color(0x33F59E0B)
                txt = Color(0xFFFDE68A)
            }
            "promo" -> {
                bg = StColors.teal.copy(alpha = 0.2f)
                txt = StColors.tealLight
            }
            else -> {
                bg = Color(0x2E3B82F6)
                txt = Color(0xFFBFDBFE)
            }
        }
        val link = look.value.noticeLink
        // A blank link, even one of only spaces, gives plain text with no arrow and no click
        // handler.
        val tappable = link.isNotBlank()
        val text = look.value.notice + (if (tappable) "  →" else "")
        // The outer padding sits outside the clipped background and the 12dp padding inside it, so
        // the tap area is the coloured box. The click re-reads the config at tap time and sets
        // openWebRequest to the link paired with the title.
        Text(
            text,
            Modifier
                .fillMaxWidth()
                .padding(16.dp, 6.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .then(if (tappable) Modifier.clickable(onClick = { vm.openWebRequest.value = look.value.noticeLink to look.value.title }) else Modifier)
                .padding(12.dp),
            color = txt,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
