/*
 * Shows a muted "Studio van" heading with the DJ's name at the top of the DJ section.
 */
package nl.evsator.app.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import nl.evsator.app.data.DjInfo
import nl.evsator.app.data.UserInfo
import nl.evsator.app.i18n.L

@Composable
internal fun LazyItemScope.DjStudioLabel(
    djInfo: DjInfo,
    user: UserInfo?,
) {
    Text(
        L.t("Studio van {0}", djInfo.name),
        color = StColors.muted,
        style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 4.dp, top = if (user != null) 8.dp else 0.dp),
    )
}
